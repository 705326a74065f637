-- The operation store's table: one row per deployed operation (repository.Deployer writes it, OperationStore reads it).
CREATE TABLE aif_operation (
  name VARCHAR(255) NOT NULL PRIMARY KEY,
  description VARCHAR(1033),
  category VARCHAR(255),
  properties VARCHAR(1033),
  sam_service_name VARCHAR(255),
  metadata CLOB,
  status INT,
  execution_policy VARCHAR(255)
);
