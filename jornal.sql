create database if not exists jornal;
use jornal;

create table usuarios (
    id int auto_increment primary key,
    nome varchar(100) not null,
    email varchar(100) not null,
    login varchar(50) not null unique,
    senha char(64) not null
);

create table papeis (
    id int auto_increment primary key,
    descricao varchar(50) not null unique,
    nivel int not null
);

create table usuarios_papeis (
    usuario_id int not null,
    papel_id int not null,
    primary key (usuario_id, papel_id),
    foreign key (usuario_id) references usuarios (id),
    foreign key (papel_id) references papeis (id)
);
