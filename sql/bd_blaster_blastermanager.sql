-- Base del blaster: mensajes, usuarios, campanas, voces y la cola de audios de vista previa
CREATE DATABASE IF NOT EXISTS bd_blaster_blastermanager;
USE bd_blaster_blastermanager;

-- telefono y contenido se guardan cifrados con DES, en hexadecimal
CREATE TABLE IF NOT EXISTS tbl_Mensaje (
    id INT AUTO_INCREMENT PRIMARY KEY,
    telefono VARCHAR(255),
    voz VARCHAR(50),
    contenido TEXT,
    status INT NOT NULL DEFAULT 0,
    id_usuario INT,
    Cuentas VARCHAR(255),
    Campana VARCHAR(255),
    fecha DATETIME,
    id_Bam INT NULL,
    intentos INT NOT NULL DEFAULT 0,
    limiteintentos INT NOT NULL DEFAULT 1,
    fechacarga DATETIME,
    id_campana INT,
    archivo INT,
    so_tts INT,
    visible BOOLEAN NOT NULL DEFAULT TRUE,
    duracion INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS tbl_Usuario (
    id INT AUTO_INCREMENT PRIMARY KEY,
    expiracion DATE,
    contador INT NOT NULL DEFAULT 0,
    pago INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS tbl_Campana (
    id INT AUTO_INCREMENT PRIMARY KEY,
    fechainicio DATETIME,
    fechafin DATETIME,
    pausa INT NOT NULL DEFAULT 0,
    activado INT NOT NULL DEFAULT 1,
    visible INT NOT NULL DEFAULT 1,
    abandonos INT NOT NULL DEFAULT 0,
    intentos INT NOT NULL DEFAULT 1,
    velocidad INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS tbl_Velocidad (
    id_Mensaje INT,
    id_Campana INT
);

CREATE TABLE IF NOT EXISTS tbl_archivo_envio (
    id INT AUTO_INCREMENT PRIMARY KEY,
    archivo LONGBLOB
);

-- Bases entre las que rota AndreaServer
CREATE TABLE IF NOT EXISTS tbl_bases (
    id INT AUTO_INCREMENT PRIMARY KEY,
    url VARCHAR(255),
    base VARCHAR(64),
    usuario VARCHAR(64),
    password VARCHAR(64)
);
INSERT IGNORE INTO tbl_bases (id, url, base, usuario, password)
VALUES (1, 'jdbc:mysql://localhost:3306/', 'bd_blaster_blastermanager', 'blaster', 'blaster');

-- SO es la categoria de la voz
CREATE TABLE IF NOT EXISTS tbl_Voces (
    id VARCHAR(50) PRIMARY KEY,
    SO INT
);

-- Cola de audios de vista previa (AndreaPreview)
CREATE TABLE IF NOT EXISTS tbl_audio (
    id INT AUTO_INCREMENT PRIMARY KEY,
    aleatorio INT,
    voz VARCHAR(50),
    mensaje TEXT,
    so_tts INT,
    generado INT NOT NULL DEFAULT 0,
    bamGeneradora INT NULL
);
