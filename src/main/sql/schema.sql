-- Tables written by the uploaders, columns in the order of their INSERT statements.
CREATE TABLE IF NOT EXISTS tformatoxml (
	cidioma varchar(2) NOT NULL,
	ccompania integer NOT NULL,
	csubsistema varchar(2) NOT NULL,
	ctransaccion varchar(4) NOT NULL,
	versiontransaccion varchar(2) NOT NULL,
	fhasta timestamp NOT NULL,
	fdesde timestamp NOT NULL,
	xml text,
	descripcion varchar(100),
	clasexml varchar(200),
	versioncontrol integer
);

CREATE TABLE IF NOT EXISTS tformatoreportejasper (
	cidioma varchar(2) NOT NULL,
	ccompania integer NOT NULL,
	cformatoreporte varchar(100) NOT NULL,
	fhasta timestamp NOT NULL,
	fdesde timestamp NOT NULL,
	reporte bytea,
	fuente text,
	versioncontrol integer
);
