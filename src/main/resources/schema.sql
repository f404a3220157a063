-- Tabelas que o SIC7 lê e grava. Carregar no banco que DATABASE de sic7.properties nomeia:
--   mysql -uroot -e "create database if not exists sic7" && mysql -uroot sic7 < src/main/resources/schema.sql

CREATE TABLE IF NOT EXISTS EST_item (
    PK_item INT AUTO_INCREMENT PRIMARY KEY,
    xProd VARCHAR(120) NOT NULL,
    produto CHAR(1) NULL
);

CREATE TABLE IF NOT EXISTS EVE_producao (
    PK_producao INT AUTO_INCREMENT PRIMARY KEY,
    dhRegistro DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    dtProducao DATE NULL,
    dhFinalizada DATETIME NULL,
    obs VARCHAR(255) NULL,
    lote VARCHAR(60) NULL
);

CREATE TABLE IF NOT EXISTS EVE_producao_saida (
    PK_producao_saida INT AUTO_INCREMENT PRIMARY KEY,
    FK_producao INT NOT NULL,
    FK_item INT NOT NULL,
    quantidade DECIMAL(15, 3) NOT NULL,
    gramatura DECIMAL(15, 3) NOT NULL,
    altura DOUBLE NOT NULL,
    dhRegistro DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    FOREIGN KEY (FK_producao) REFERENCES EVE_producao (PK_producao),
    FOREIGN KEY (FK_item) REFERENCES EST_item (PK_item)
);

CREATE TABLE IF NOT EXISTS NFE_nota (
    PK_nota INT AUTO_INCREMENT PRIMARY KEY,
    xml LONGTEXT NULL,
    mensagem TEXT NULL,
    stat VARCHAR(2) NULL
);
