-- The fingerprint tables that HuellasMgr reads and writes, in types that Oracle and Derby both take.
CREATE TABLE tbl_adm_hd (
  user_id NUMERIC(18) NOT NULL,
  huella BLOB NOT NULL,
  tipo VARCHAR(10),
  usuario_creacion VARCHAR(30)
);
CREATE TABLE tbl_adm_hd_tmp (
  session_id VARCHAR(100) NOT NULL,
  huella BLOB NOT NULL,
  tipo VARCHAR(10)
);
