/*
 * Contract for pushing one changed file into one database connection.
 */
package com.torravio.control;

import java.io.File;
import java.sql.Connection;

public interface Uploader {

	public void process(Connection conn, File file);

}
