-- Base del IVR: audios que escribe AndreaServer y genera JacquelineIVR
CREATE DATABASE IF NOT EXISTS bd_ivr;
USE bd_ivr;

-- id y aleatorio van primero: JacquelineIVR lee "select *" por posicion
CREATE TABLE IF NOT EXISTS tbl_audio (
    id INT AUTO_INCREMENT PRIMARY KEY,
    aleatorio INT,
    tipo_voz INT,
    voz VARCHAR(50),
    mensaje TEXT,
    generado INT NOT NULL DEFAULT 0,
    cpuname INT NULL,
    idBlaster INT
);
