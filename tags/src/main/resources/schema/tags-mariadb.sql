-- Schema of the tags component for MariaDB: the tables and the procedures that TagsRepositoryJDBC calls.
-- Load it with: mariadb -h 127.0.0.1 -u root <database> < tags-mariadb.sql

create table if not exists tig_tags (
	id varchar(36) not null,
	scope smallint not null,
	-- bare JID of the domain for domain tags, of the user for private tags
	owner varchar(255) not null,
	name varchar(255) not null,
	description text,
	color varchar(64),
	icon text,
	primary key (id),
	unique key owner_name (owner, name)
) default character set utf8mb4;

create table if not exists tig_tags_jids (
	tag_id varchar(36) not null,
	jid varchar(255) not null,
	type smallint not null,
	required smallint not null default 0,
	primary key (tag_id, jid),
	key jid (jid),
	constraint tig_tags_jids_tag foreign key (tag_id) references tig_tags (id) on delete cascade
) default character set utf8mb4;

delimiter //

drop procedure if exists Tig_Tags_TagGet //
create procedure Tig_Tags_TagGet(_id varchar(36))
begin
	select id, owner, name, scope, description, color, icon from tig_tags where id = _id;
end //

drop procedure if exists Tig_Tags_TagCreate //
create procedure Tig_Tags_TagCreate(_id varchar(36), _scope smallint, _owner varchar(255), _name varchar(255),
									_description text, _color varchar(64), _icon text)
begin
	insert into tig_tags (id, scope, owner, name, description, color, icon)
		values (_id, _scope, _owner, _name, _description, _color, _icon);
end //

drop procedure if exists Tig_Tags_TagUpdate //
create procedure Tig_Tags_TagUpdate(_id varchar(36), _scope smallint, _owner varchar(255), _name varchar(255),
									_description text, _color varchar(64), _icon text)
begin
	update tig_tags set scope = _scope, owner = _owner, name = _name, description = _description, color = _color,
		icon = _icon where id = _id;
end //

drop procedure if exists Tig_Tags_TagDelete //
create procedure Tig_Tags_TagDelete(_id varchar(36))
begin
	delete from tig_tags where id = _id;
end //

drop procedure if exists Tig_Tags_TagAssign //
create procedure Tig_Tags_TagAssign(_tag_id varchar(36), _jid varchar(255), _type smallint, _required smallint)
begin
	insert into tig_tags_jids (tag_id, jid, type, required) values (_tag_id, _jid, _type, _required)
		on duplicate key update type = _type, required = _required;
end //

drop procedure if exists Tig_Tags_TagDissociate //
create procedure Tig_Tags_TagDissociate(_tag_id varchar(36), _jid varchar(255))
begin
	delete from tig_tags_jids where tag_id = _tag_id and jid = _jid;
end //

drop procedure if exists Tig_Tags_TagGetAssociationType //
create procedure Tig_Tags_TagGetAssociationType(_tag_id varchar(36), _jid varchar(255))
begin
	select type from tig_tags_jids where tag_id = _tag_id and jid = _jid;
end //

-- The domain's tags and, for a requestor, the requestor's private tags; a null scope is any scope.
drop procedure if exists Tig_Tags_TagsQuery //
create procedure Tig_Tags_TagsQuery(_domain varchar(255), _scope smallint, _requestor varchar(255))
begin
	select id, owner, name, scope, description, color, icon from tig_tags
		where (owner = _domain or owner = _requestor) and (_scope is null or scope = _scope)
		order by name;
end //

drop procedure if exists Tig_Tags_TagsQueryAssociated //
create procedure Tig_Tags_TagsQueryAssociated(_domain varchar(255), _jid varchar(255), _requestor varchar(255))
begin
	select t.id, t.owner, t.name, t.scope, t.description, t.color, t.icon from tig_tags t
		inner join tig_tags_jids j on j.tag_id = t.id
		where j.jid = _jid and (t.owner = _domain or t.owner = _requestor)
		order by t.name;
end //

-- The JIDs of the type that carry the tag; when _required is 1, only those associated with join-required.
drop procedure if exists Tig_Tags_TagsQueryJidsWithTag //
create procedure Tig_Tags_TagsQueryJidsWithTag(_tag_id varchar(36), _type smallint, _required smallint)
begin
	select jid from tig_tags_jids where tag_id = _tag_id and type = _type and (_required = 0 or required = 1)
		order by jid;
end //

delimiter ;
