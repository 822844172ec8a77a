-- The congregation register's database, for PostgreSQL 15. Loaded into an empty schema, it gives a
-- working database; the account that loads it becomes the first user, with admin access.
--
-- An application user is a login role, member of the group role koguja_users, plus a row in users.
-- Rights are per user and congregation: 0 read, 1 write, 2 admin; access level 1 is admin everywhere.
-- The v_my_* views show what the logged-in role (current_user) has rights on.

DO $$
BEGIN
	IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'koguja_users') THEN
		CREATE ROLE koguja_users NOLOGIN;
	END IF;
END $$;

-- Reference data

CREATE TABLE addresses (
	id serial PRIMARY KEY,
	county text,
	country text,
	city text,
	street text,
	house text,
	postcode text,
	phone text,
	comment text
);

CREATE TABLE religions (id serial PRIMARY KEY, name text NOT NULL);
CREATE TABLE nationalities (id serial PRIMARY KEY, name text NOT NULL);
CREATE TABLE citizenships (id serial PRIMARY KEY, name text NOT NULL);
CREATE TABLE relationship_types (id serial PRIMARY KEY, name text NOT NULL);
CREATE TABLE roles (id serial PRIMARY KEY, name text NOT NULL);

INSERT INTO religions (name) VALUES ('luterlane'), ('õigeusklik'), ('katoliiklane'), ('baptist'), ('muu');
INSERT INTO nationalities (name) VALUES ('eestlane'), ('venelane'), ('soomlane'), ('lätlane'), ('sakslane');
INSERT INTO citizenships (name) VALUES ('Eesti'), ('Soome'), ('Läti'), ('Venemaa'), ('määratlemata');
-- A relationship tells what person1 is to person2: 1 father, 2 mother, 3 spouse.
INSERT INTO relationship_types (name) VALUES ('isa'), ('ema'), ('abikaasa'), ('õde või vend'), ('vanavanem'), ('eestkostja');

CREATE VIEW v_religions AS SELECT id, name FROM religions;
CREATE VIEW v_nationalities AS SELECT id, name FROM nationalities;
CREATE VIEW v_citizenships AS SELECT id, name FROM citizenships;
CREATE VIEW v_relationship_types AS SELECT id, name FROM relationship_types;
CREATE VIEW v_roles AS SELECT id, name FROM roles;

CREATE TABLE deaneries (id serial PRIMARY KEY, name text NOT NULL);

CREATE TABLE congregations (
	id serial PRIMARY KEY,
	name text NOT NULL,
	deanery_id integer REFERENCES deaneries,
	location text,
	email text,
	address_id integer REFERENCES addresses
);

CREATE VIEW v_deaneries AS SELECT id, name FROM deaneries;
CREATE VIEW v_congregations AS SELECT id, name, location, email, deanery_id, address_id FROM congregations;

CREATE TABLE locations (
	id serial PRIMARY KEY,
	name text NOT NULL,
	congregation_id integer NOT NULL REFERENCES congregations ON DELETE CASCADE
);

CREATE VIEW v_locations AS SELECT id, name, congregation_id FROM locations;

-- Users and rights

CREATE TABLE users (
	id serial PRIMARY KEY,
	username text NOT NULL UNIQUE,
	person_id integer,
	congregation_id integer REFERENCES congregations ON DELETE SET NULL,
	access_level integer NOT NULL DEFAULT 0
);

CREATE TABLE user_congregations (
	user_id integer REFERENCES users ON DELETE CASCADE,
	congregation_id integer REFERENCES congregations ON DELETE CASCADE,
	permission integer NOT NULL CHECK (permission BETWEEN 0 AND 2),
	PRIMARY KEY (user_id, congregation_id)
);

INSERT INTO users (username, access_level) VALUES (current_user, 1);

-- The logged-in user's right on a congregation: 0 read, 1 write, 2 admin, NULL none.
CREATE FUNCTION my_permission(p_congregation_id integer) RETURNS integer LANGUAGE sql STABLE AS $$
	SELECT CASE WHEN u.access_level = 1 THEN 2 ELSE uc.permission END
	  FROM users u
	  LEFT JOIN user_congregations uc ON uc.user_id = u.id AND uc.congregation_id = p_congregation_id
	 WHERE u.username = current_user
$$;

CREATE VIEW v_my_congregations AS
	SELECT id, name, location, email, deanery_id, address_id,
	       my_permission(id) >= 1 AS write_access, my_permission(id) = 2 AS admin_access
	  FROM congregations
	 WHERE my_permission(id) IS NOT NULL;

CREATE VIEW v_my_users AS
	SELECT id, username, person_id, access_level, congregation_id,
	       coalesce(my_permission(congregation_id) = 2, false) AS admin_access
	  FROM users
	 WHERE username = current_user OR my_permission(congregation_id) IS NOT NULL;

-- Every user's rights on each congregation the logged-in user administers.
CREATE VIEW v_user_cong_admin_access AS
	SELECT c.id AS congregation_id, c.name AS congregation_name, u.id AS user_id,
	       uc.permission IS NOT NULL AS read_access, coalesce(uc.permission >= 1, false) AS write_access,
	       coalesce(uc.permission = 2, false) AS admin_access
	  FROM congregations c
	 CROSS JOIN users u
	  LEFT JOIN user_congregations uc ON uc.user_id = u.id AND uc.congregation_id = c.id
	 WHERE my_permission(c.id) = 2;

CREATE FUNCTION create_user(p_congregation_id integer, p_person_id integer, p_username text, p_admin boolean,
		p_password text) RETURNS integer LANGUAGE plpgsql SECURITY DEFINER AS $$
DECLARE
	v_id integer;
BEGIN
	EXECUTE format('CREATE ROLE %I LOGIN PASSWORD %L IN ROLE koguja_users', p_username, p_password);
	INSERT INTO users (username, person_id, congregation_id, access_level)
	VALUES (p_username, p_person_id, p_congregation_id, CASE WHEN p_admin THEN 1 ELSE 0 END)
	RETURNING id INTO v_id;
	RETURN v_id;
END $$;

-- The password changes only when one is given.
CREATE FUNCTION modify_user(p_id integer, p_password text, p_congregation_id integer, p_person_id integer,
		p_admin boolean) RETURNS integer LANGUAGE plpgsql SECURITY DEFINER AS $$
DECLARE
	v_username text;
BEGIN
	UPDATE users SET congregation_id = p_congregation_id, person_id = p_person_id,
	       access_level = CASE WHEN p_admin THEN 1 ELSE 0 END
	 WHERE id = p_id
	RETURNING username INTO v_username;
	IF p_password IS NOT NULL THEN
		EXECUTE format('ALTER ROLE %I PASSWORD %L', v_username, p_password);
	END IF;
	RETURN p_id;
END $$;

CREATE FUNCTION delete_user(p_id integer) RETURNS void LANGUAGE plpgsql SECURITY DEFINER AS $$
DECLARE
	v_username text;
BEGIN
	DELETE FROM users WHERE id = p_id RETURNING username INTO v_username;
	IF v_username IS NOT NULL THEN
		EXECUTE format('DROP ROLE %I', v_username);
	END IF;
END $$;

-- NULL takes the user's rights on the congregation away.
CREATE FUNCTION set_user_cong(p_user_id integer, p_congregation_id integer, p_permission integer)
		RETURNS void LANGUAGE sql AS $$
	DELETE FROM user_congregations WHERE user_id = p_user_id AND congregation_id = p_congregation_id;
	INSERT INTO user_congregations (user_id, congregation_id, permission)
	SELECT p_user_id, p_congregation_id, p_permission WHERE p_permission IS NOT NULL;
$$;

-- Deaneries, congregations, locations, roles

CREATE FUNCTION create_deanery(p_name text) RETURNS integer LANGUAGE sql AS $$
	INSERT INTO deaneries (name) VALUES (p_name) RETURNING id;
$$;

CREATE FUNCTION modify_deanery(p_id integer, p_name text) RETURNS integer LANGUAGE sql AS $$
	UPDATE deaneries SET name = p_name WHERE id = p_id RETURNING id;
$$;

CREATE FUNCTION delete_deanery(p_id integer) RETURNS integer LANGUAGE sql AS $$
	DELETE FROM deaneries WHERE id = p_id RETURNING id;
$$;

CREATE FUNCTION create_congregation(p_name text, p_deanery_id integer, p_location text, p_email text,
		p_address_id integer) RETURNS integer LANGUAGE sql AS $$
	INSERT INTO congregations (name, deanery_id, location, email, address_id)
	VALUES (p_name, p_deanery_id, p_location, p_email, p_address_id) RETURNING id;
$$;

CREATE FUNCTION modify_congregation(p_id integer, p_name text, p_location text, p_email text,
		p_address_id integer) RETURNS integer LANGUAGE sql AS $$
	UPDATE congregations SET name = p_name, location = p_location, email = p_email, address_id = p_address_id
	 WHERE id = p_id RETURNING id;
$$;

CREATE FUNCTION delete_congregation(p_id integer) RETURNS integer LANGUAGE sql AS $$
	DELETE FROM congregations WHERE id = p_id RETURNING id;
$$;

-- The acting congregation may differ from the location's own.
CREATE FUNCTION create_location(p_acting_congregation_id integer, p_congregation_id integer, p_name text)
		RETURNS integer LANGUAGE sql AS $$
	INSERT INTO locations (name, congregation_id) VALUES (p_name, p_congregation_id) RETURNING id;
$$;

CREATE FUNCTION modify_location(p_id integer, p_name text, p_congregation_id integer) RETURNS integer LANGUAGE sql AS $$
	UPDATE locations SET name = p_name, congregation_id = p_congregation_id WHERE id = p_id RETURNING id;
$$;

-- Deletes only a location of the acting congregation.
CREATE FUNCTION delete_location(p_id integer, p_congregation_id integer) RETURNS void LANGUAGE sql AS $$
	DELETE FROM locations WHERE id = p_id AND congregation_id = p_congregation_id;
$$;

CREATE FUNCTION create_role(p_name text) RETURNS integer LANGUAGE sql AS $$
	INSERT INTO roles (name) VALUES (p_name) RETURNING id;
$$;

CREATE FUNCTION modify_role(p_id integer, p_name text) RETURNS integer LANGUAGE sql AS $$
	UPDATE roles SET name = p_name WHERE id = p_id RETURNING id;
$$;

CREATE FUNCTION delete_role(p_id integer) RETURNS integer LANGUAGE sql AS $$
	DELETE FROM roles WHERE id = p_id RETURNING id;
$$;

-- Persons (their functions and views follow in the persons part)

CREATE TABLE persons (
	id serial PRIMARY KEY,
	congregation_id integer REFERENCES congregations ON DELETE SET NULL,
	firstname text,
	lastname text,
	maidenname text,
	code text,
	sex integer,
	birthplace text,
	birthdate date,
	birthdate_fuzzy_end date,
	deathdate date,
	deathdate_fuzzy_end date,
	membercard text,
	marital_status integer,
	profession text,
	email text,
	link text,
	phone text,
	nationality_id integer REFERENCES nationalities,
	religion_id integer REFERENCES religions,
	citizenship_id integer REFERENCES citizenships,
	comment text,
	book text,
	page text,
	full_member_last_year boolean NOT NULL DEFAULT false,
	full_member_this_year boolean NOT NULL DEFAULT false,
	deleted boolean NOT NULL DEFAULT false,
	modified_comment text,
	modified_on timestamp NOT NULL DEFAULT clock_timestamp(),
	modified_by text NOT NULL DEFAULT current_user
);

ALTER TABLE users ADD FOREIGN KEY (person_id) REFERENCES persons ON DELETE SET NULL;

-- The persons of the users whose congregation this is.
CREATE VIEW v_cong_users_persons AS
	SELECT p.id, p.firstname, p.lastname, p.birthdate, u.congregation_id
	  FROM users u
	  JOIN persons p ON p.id = u.person_id;

-- Groups

-- Group names are shared by all congregations.
CREATE TABLE group_names (id serial PRIMARY KEY, name text NOT NULL);

CREATE TABLE groups (
	id serial PRIMARY KEY,
	name text NOT NULL,
	name_id integer REFERENCES group_names,
	congregation_id integer NOT NULL REFERENCES congregations ON DELETE CASCADE
);

CREATE TABLE group_members (
	group_id integer REFERENCES groups ON DELETE CASCADE,
	person_id integer REFERENCES persons ON DELETE CASCADE,
	role_id integer REFERENCES roles ON DELETE SET NULL,
	PRIMARY KEY (group_id, person_id)
);

CREATE VIEW v_group_names AS SELECT id, name FROM group_names;
CREATE VIEW v_groups AS SELECT id, name, name_id, congregation_id FROM groups;

-- Every group for every person, with whether the person is a member and in which role.
CREATE VIEW v_person_active_groups AS
	SELECT g.id AS group_id, g.name AS group_name, p.id AS person_id, m.person_id IS NOT NULL AS is_member,
	       m.role_id, g.congregation_id AS group_cong_id
	  FROM groups g
	 CROSS JOIN persons p
	  LEFT JOIN group_members m ON m.group_id = g.id AND m.person_id = p.id;

-- The groups a person is a member of, with the role's name.
CREATE VIEW v_active_groups_roles AS
	SELECT a.group_id, a.group_name, a.person_id, a.is_member, a.role_id, r.name AS role_name, a.group_cong_id
	  FROM v_person_active_groups a
	  LEFT JOIN roles r ON r.id = a.role_id
	 WHERE a.is_member;

-- The group names the congregation has no group of yet.
CREATE FUNCTION get_cong_usable_group_names(p_congregation_id integer) RETURNS SETOF v_group_names
		LANGUAGE sql STABLE AS $$
	SELECT n.id, n.name FROM group_names n
	 WHERE NOT EXISTS (SELECT FROM groups g WHERE g.name_id = n.id AND g.congregation_id = p_congregation_id)
	 ORDER BY n.name;
$$;

CREATE FUNCTION create_group_name(p_name text) RETURNS integer LANGUAGE sql AS $$
	INSERT INTO group_names (name) VALUES (p_name) RETURNING id;
$$;

CREATE FUNCTION modify_group_name(p_id integer, p_name text) RETURNS integer LANGUAGE sql AS $$
	UPDATE group_names SET name = p_name WHERE id = p_id RETURNING id;
$$;

CREATE FUNCTION delete_group_name(p_id integer) RETURNS integer LANGUAGE sql AS $$
	DELETE FROM group_names WHERE id = p_id RETURNING id;
$$;

CREATE FUNCTION create_group(p_name text, p_name_id integer, p_congregation_id integer) RETURNS integer LANGUAGE sql AS $$
	INSERT INTO groups (name, name_id, congregation_id) VALUES (p_name, p_name_id, p_congregation_id) RETURNING id;
$$;

CREATE FUNCTION modify_group(p_id integer, p_name text, p_name_id integer, p_congregation_id integer)
		RETURNS integer LANGUAGE sql AS $$
	UPDATE groups SET name = p_name, name_id = p_name_id, congregation_id = p_congregation_id
	 WHERE id = p_id RETURNING id;
$$;

CREATE FUNCTION delete_group(p_id integer) RETURNS integer LANGUAGE sql AS $$
	DELETE FROM groups WHERE id = p_id RETURNING id;
$$;

-- Makes the person a member of the group in the given role, or no member.
CREATE FUNCTION set_person_group(p_is_member boolean, p_person_id integer, p_group_id integer, p_role_id integer)
		RETURNS void LANGUAGE sql AS $$
	DELETE FROM group_members WHERE group_id = p_group_id AND person_id = p_person_id;
	INSERT INTO group_members (group_id, person_id, role_id)
	SELECT p_group_id, p_person_id, p_role_id WHERE p_is_member;
$$;

-- Banks and donation reference data

CREATE TABLE banks (
	id serial PRIMARY KEY,
	name text NOT NULL,
	swift text,
	iban text,
	fullname text,
	deleted boolean NOT NULL DEFAULT false
);

CREATE FUNCTION create_bank(p_name text, p_swift text, p_iban text, p_fullname text) RETURNS integer LANGUAGE sql AS $$
	INSERT INTO banks (name, swift, iban, fullname) VALUES (p_name, p_swift, p_iban, p_fullname) RETURNING id;
$$;

CREATE FUNCTION modify_bank(p_id integer, p_name text, p_swift text, p_iban text, p_fullname text)
		RETURNS integer LANGUAGE sql AS $$
	UPDATE banks SET name = p_name, swift = p_swift, iban = p_iban, fullname = p_fullname WHERE id = p_id RETURNING id;
$$;

-- Marks the bank deleted; false when there was no such bank.
CREATE FUNCTION remove_bank(p_id integer) RETURNS boolean LANGUAGE sql AS $$
	WITH removed AS (UPDATE banks SET deleted = true WHERE id = p_id AND NOT deleted RETURNING id)
	SELECT EXISTS (SELECT FROM removed);
$$;

-- Ways of collecting donations: bank accounts of a congregation, or shared ones without.
CREATE TABLE bank_accounts (
	id serial PRIMARY KEY,
	name text NOT NULL,
	congregation_id integer REFERENCES congregations ON DELETE CASCADE,
	bank_id integer REFERENCES banks,
	bank_account_no text,
	comment text,
	deleted boolean NOT NULL DEFAULT false
);

CREATE VIEW bank_account AS
	SELECT id, name, congregation_id, bank_id, bank_account_no, comment FROM bank_accounts WHERE NOT deleted;

CREATE FUNCTION create_bank_account(p_congregation_id integer, p_bank_id integer, p_name text, p_bank_account_no text,
		p_comment text, p_acting_congregation_id integer) RETURNS integer LANGUAGE sql AS $$
	INSERT INTO bank_accounts (congregation_id, bank_id, name, bank_account_no, comment)
	VALUES (p_congregation_id, p_bank_id, p_name, p_bank_account_no, p_comment) RETURNING id;
$$;

-- The acting congregation changes and removes its own accounts and the shared ones.
CREATE FUNCTION modify_bank_account(p_id integer, p_congregation_id integer, p_bank_id integer, p_name text,
		p_bank_account_no text, p_comment text, p_acting_congregation_id integer) RETURNS integer LANGUAGE sql AS $$
	UPDATE bank_accounts SET congregation_id = p_congregation_id, bank_id = p_bank_id, name = p_name,
	       bank_account_no = p_bank_account_no, comment = p_comment
	 WHERE id = p_id AND (congregation_id IS NULL OR congregation_id = p_acting_congregation_id) RETURNING id;
$$;

CREATE FUNCTION remove_bank_account(p_id integer, p_acting_congregation_id integer) RETURNS void LANGUAGE sql AS $$
	UPDATE bank_accounts SET deleted = true
	 WHERE id = p_id AND (congregation_id IS NULL OR congregation_id = p_acting_congregation_id);
$$;

CREATE TABLE donation_types (
	id serial PRIMARY KEY,
	name text NOT NULL,
	is_mbs_donation boolean NOT NULL DEFAULT false
);

CREATE VIEW v_donation_types AS SELECT id, name, is_mbs_donation FROM donation_types;

CREATE FUNCTION create_donation_type(p_name text, p_is_mbs_donation boolean) RETURNS integer LANGUAGE sql AS $$
	INSERT INTO donation_types (name, is_mbs_donation) VALUES (p_name, p_is_mbs_donation) RETURNING id;
$$;

CREATE FUNCTION modify_donation_type(p_id integer, p_name text, p_is_mbs_donation boolean) RETURNS integer LANGUAGE sql AS $$
	UPDATE donation_types SET name = p_name, is_mbs_donation = p_is_mbs_donation WHERE id = p_id RETURNING id;
$$;

CREATE FUNCTION delete_donation_type(p_id integer) RETURNS integer LANGUAGE sql AS $$
	DELETE FROM donation_types WHERE id = p_id RETURNING id;
$$;

CREATE TABLE donation_intended_uses (
	id serial PRIMARY KEY,
	name text NOT NULL,
	congregation_id integer REFERENCES congregations ON DELETE CASCADE
);

CREATE VIEW v_donation_intended_uses AS SELECT id, name, congregation_id FROM donation_intended_uses;

CREATE FUNCTION create_donation_intended_use(p_name text, p_congregation_id integer) RETURNS integer LANGUAGE sql AS $$
	INSERT INTO donation_intended_uses (name, congregation_id) VALUES (p_name, p_congregation_id) RETURNING id;
$$;

CREATE FUNCTION modify_donation_intended_use(p_id integer, p_name text) RETURNS integer LANGUAGE sql AS $$
	UPDATE donation_intended_uses SET name = p_name WHERE id = p_id RETURNING id;
$$;

CREATE FUNCTION delete_donation_intended_use(p_id integer) RETURNS integer LANGUAGE sql AS $$
	DELETE FROM donation_intended_uses WHERE id = p_id RETURNING id;
$$;

-- Persons

CREATE FUNCTION create_person(p_congregation_id integer, p_firstname text, p_lastname text, p_maidenname text,
		p_code text, p_sex integer, p_birthplace text, p_birthdate date, p_birthdate_fuzzy_end date, p_deathdate date,
		p_deathdate_fuzzy_end date, p_membercard text, p_marital_status integer, p_profession text, p_email text,
		p_link text, p_phone text, p_nationality_id integer, p_religion_id integer, p_comment text, p_book text,
		p_page text, p_modified_comment text) RETURNS integer LANGUAGE sql AS $$
	INSERT INTO persons (congregation_id, firstname, lastname, maidenname, code, sex, birthplace, birthdate,
	       birthdate_fuzzy_end, deathdate, deathdate_fuzzy_end, membercard, marital_status, profession, email, link,
	       phone, nationality_id, religion_id, comment, book, page, modified_comment)
	VALUES (p_congregation_id, p_firstname, p_lastname, p_maidenname, p_code, p_sex, p_birthplace, p_birthdate,
	       p_birthdate_fuzzy_end, p_deathdate, p_deathdate_fuzzy_end, p_membercard, p_marital_status, p_profession,
	       p_email, p_link, p_phone, p_nationality_id, p_religion_id, p_comment, p_book, p_page, p_modified_comment)
	RETURNING id;
$$;

CREATE TABLE persons_history (LIKE persons);
ALTER TABLE persons_history RENAME id TO person_id;
ALTER TABLE persons_history ADD address_id integer, ADD id serial PRIMARY KEY;

-- A congregation's rights on a person of another congregation: 0 read, 1 write, 2 admin.
CREATE TABLE cong_person_access (
	person_id integer REFERENCES persons ON DELETE CASCADE,
	congregation_id integer REFERENCES congregations ON DELETE CASCADE,
	permission integer NOT NULL CHECK (permission BETWEEN 0 AND 2),
	PRIMARY KEY (person_id, congregation_id)
);

-- A congregation's right on a person: admin on its own persons, else what was granted.
CREATE FUNCTION cong_person_permission(p_congregation_id integer, p_person_id integer) RETURNS integer
		LANGUAGE sql STABLE AS $$
	SELECT CASE WHEN p.congregation_id = p_congregation_id THEN 2 ELSE a.permission END
	  FROM persons p
	  LEFT JOIN cong_person_access a ON a.person_id = p.id AND a.congregation_id = p_congregation_id
	 WHERE p.id = p_person_id
$$;

-- Whether the logged-in user may read the person: through its congregation or one it is shared with.
CREATE FUNCTION person_readable(p_congregation_id integer, p_person_id integer) RETURNS boolean LANGUAGE sql STABLE AS $$
	SELECT my_permission(p_congregation_id) IS NOT NULL
	    OR EXISTS (SELECT FROM cong_person_access a
	                WHERE a.person_id = p_person_id AND my_permission(a.congregation_id) IS NOT NULL)
$$;

CREATE VIEW v_my_persons AS
	SELECT p.* FROM persons p WHERE NOT p.deleted AND person_readable(p.congregation_id, p.id);

CREATE VIEW v_my_persons_history AS
	SELECT h.id, h.person_id, h.firstname, h.lastname, h.maidenname, h.code, h.sex, h.birthplace, h.birthdate,
	       h.birthdate_fuzzy_end, h.deathdate, h.deathdate_fuzzy_end, h.membercard, h.marital_status, h.profession,
	       h.email, h.link, h.phone, h.nationality_id, h.religion_id, h.comment, h.address_id, h.modified_comment,
	       h.modified_on, h.modified_by, h.deleted
	  FROM persons_history h
	  JOIN persons p ON p.id = h.person_id
	 WHERE person_readable(p.congregation_id, p.id)
	 ORDER BY h.id;

CREATE VIEW v_cong_person_access AS
	SELECT c.id AS congregation_id, c.name AS congregation_name, p.id AS person_id,
	       cong_person_permission(c.id, p.id) IS NOT NULL AS read_access,
	       coalesce(cong_person_permission(c.id, p.id) >= 1, false) AS write_access,
	       coalesce(cong_person_permission(c.id, p.id) = 2, false) AS admin_access
	  FROM persons p
	 CROSS JOIN congregations c;

-- NULL takes the congregation's rights on the person away; returns the permission.
CREATE FUNCTION set_cong_person(p_congregation_id integer, p_person_id integer, p_permission integer)
		RETURNS integer LANGUAGE sql AS $$
	DELETE FROM cong_person_access WHERE person_id = p_person_id AND congregation_id = p_congregation_id;
	INSERT INTO cong_person_access (person_id, congregation_id, permission)
	SELECT p_person_id, p_congregation_id, p_permission WHERE p_permission IS NOT NULL;
	SELECT p_permission;
$$;

-- The earlier state is kept in the history with the person's active address of that time.
CREATE FUNCTION modify_person(p_id integer, p_congregation_id integer, p_firstname text, p_lastname text,
		p_maidenname text, p_code text, p_sex integer, p_birthplace text, p_birthdate date, p_birthdate_fuzzy_end date,
		p_deathdate date, p_deathdate_fuzzy_end date, p_membercard text, p_marital_status integer, p_profession text,
		p_email text, p_link text, p_phone text, p_nationality_id integer, p_religion_id integer, p_comment text,
		p_book text, p_page text, p_address_id integer, p_modified_comment text) RETURNS integer LANGUAGE sql AS $$
	INSERT INTO persons_history SELECT *, p_address_id FROM persons WHERE id = p_id;
	UPDATE persons SET firstname = p_firstname, lastname = p_lastname, maidenname = p_maidenname, code = p_code,
	       sex = p_sex, birthplace = p_birthplace, birthdate = p_birthdate, birthdate_fuzzy_end = p_birthdate_fuzzy_end,
	       deathdate = p_deathdate, deathdate_fuzzy_end = p_deathdate_fuzzy_end, membercard = p_membercard,
	       marital_status = p_marital_status, profession = p_profession, email = p_email, link = p_link,
	       phone = p_phone, nationality_id = p_nationality_id, religion_id = p_religion_id, comment = p_comment,
	       book = p_book, page = p_page, modified_comment = p_modified_comment, modified_on = clock_timestamp(),
	       modified_by = current_user
	 WHERE id = p_id
	RETURNING id;
$$;

-- Marks the person deleted; the history keeps the deleted state.
CREATE FUNCTION delete_person(p_id integer, p_congregation_id integer) RETURNS void LANGUAGE sql AS $$
	UPDATE persons SET deleted = true, modified_on = clock_timestamp(), modified_by = current_user WHERE id = p_id;
	INSERT INTO persons_history SELECT * FROM persons WHERE id = p_id;
$$;

CREATE FUNCTION check_person(p_id integer, p_with_deleted boolean) RETURNS boolean LANGUAGE sql STABLE AS $$
	SELECT EXISTS (SELECT FROM persons WHERE id = p_id AND (p_with_deleted OR NOT deleted));
$$;

-- One row: whether another person has the code.
CREATE FUNCTION check_not_person_code(p_code text, p_person_id integer, p_with_deleted boolean)
		RETURNS TABLE (code_exists boolean) LANGUAGE sql STABLE AS $$
	SELECT EXISTS (SELECT FROM persons WHERE code = p_code AND id IS DISTINCT FROM p_person_id
	                                     AND (p_with_deleted OR NOT deleted));
$$;

CREATE FUNCTION find_duplicate_persons_congregations(p_firstname text, p_lastname text, p_birthdate date,
		p_person_id integer) RETURNS SETOF text LANGUAGE sql STABLE AS $$
	SELECT DISTINCT c.name FROM persons p JOIN congregations c ON c.id = p.congregation_id
	 WHERE NOT p.deleted AND p.firstname = p_firstname AND p.lastname = p_lastname AND p.birthdate = p_birthdate
	   AND p.id IS DISTINCT FROM p_person_id;
$$;

-- Persons by LIKE patterns of names and code and by birth date; NULL does not filter, p_limit caps the rows.
CREATE FUNCTION f_search_all_persons(p_firstname text, p_lastname text, p_birthdate date, p_code text,
		p_limit integer) RETURNS SETOF persons LANGUAGE sql STABLE AS $$
	SELECT * FROM persons
	 WHERE NOT deleted AND (p_firstname IS NULL OR firstname ILIKE p_firstname)
	   AND (p_lastname IS NULL OR lastname ILIKE p_lastname) AND (p_birthdate IS NULL OR birthdate = p_birthdate)
	   AND (p_code IS NULL OR coalesce(code, '') LIKE p_code)
	 ORDER BY lastname, firstname LIMIT p_limit;
$$;

-- The same, among the persons the congregation may see.
CREATE FUNCTION f_search_cong_access_persons(p_firstname text, p_lastname text, p_birthdate date, p_code text,
		p_limit integer, p_congregation_id integer) RETURNS SETOF persons LANGUAGE sql STABLE AS $$
	SELECT * FROM f_search_all_persons(p_firstname, p_lastname, p_birthdate, p_code, NULL) p
	 WHERE cong_person_permission(p_congregation_id, p.id) IS NOT NULL LIMIT p_limit;
$$;

-- Any person that is not deleted, without the rights check.
CREATE FUNCTION f_get_person(p_id integer) RETURNS SETOF persons LANGUAGE sql STABLE AS $$
	SELECT * FROM persons WHERE id = p_id AND NOT deleted;
$$;

CREATE FUNCTION set_person_marital_status(p_person_id integer, p_marital_status integer) RETURNS integer LANGUAGE sql AS $$
	UPDATE persons SET marital_status = p_marital_status WHERE id = p_person_id RETURNING marital_status;
$$;

CREATE FUNCTION get_person_citizenship(p_person_id integer) RETURNS integer LANGUAGE sql STABLE AS $$
	SELECT citizenship_id FROM persons WHERE id = p_person_id;
$$;

CREATE FUNCTION set_person_citizenship(p_person_id integer, p_citizenship_id integer) RETURNS integer LANGUAGE sql AS $$
	UPDATE persons SET citizenship_id = p_citizenship_id WHERE id = p_person_id RETURNING citizenship_id;
$$;

-- Membership of a congregation: the row without an end is the current one.
CREATE TABLE person_congregations (
	id serial PRIMARY KEY,
	person_id integer NOT NULL REFERENCES persons ON DELETE CASCADE,
	congregation_id integer NOT NULL REFERENCES congregations ON DELETE CASCADE,
	joined date NOT NULL DEFAULT current_date,
	left_on date
);

CREATE FUNCTION get_person_cong(p_person_id integer) RETURNS integer LANGUAGE sql STABLE AS $$
	SELECT congregation_id FROM person_congregations WHERE person_id = p_person_id AND left_on IS NULL;
$$;

-- Ends the current membership and, for a congregation, starts a new one.
CREATE FUNCTION set_person_cong(p_person_id integer, p_congregation_id integer) RETURNS integer LANGUAGE sql AS $$
	UPDATE person_congregations SET left_on = current_date WHERE person_id = p_person_id AND left_on IS NULL;
	INSERT INTO person_congregations (person_id, congregation_id)
	SELECT p_person_id, p_congregation_id WHERE p_congregation_id IS NOT NULL;
	SELECT p_congregation_id;
$$;

CREATE FUNCTION person_cong_change_person(p_old_person_id integer, p_new_person_id integer) RETURNS void LANGUAGE sql AS $$
	UPDATE person_congregations SET person_id = p_new_person_id WHERE person_id = p_old_person_id;
$$;

-- Addresses: the address rows come from outside this library; a person lives at one for a period.

CREATE TABLE person_addresses (
	id serial PRIMARY KEY,
	person_id integer REFERENCES persons ON DELETE CASCADE,
	address_id integer NOT NULL REFERENCES addresses,
	valid_from date,
	valid_to date,
	congregation_id integer REFERENCES congregations ON DELETE SET NULL
);

CREATE VIEW v_persons_address AS
	SELECT pa.id, pa.person_id, pa.address_id, pa.valid_from, pa.valid_to, a.county, a.country, a.city, a.street,
	       a.house, a.postcode, a.phone, a.comment
	  FROM person_addresses pa
	  JOIN addresses a ON a.id = pa.address_id
	 ORDER BY pa.valid_from;

-- Links valid today, the latest first.
CREATE FUNCTION person_addresses_today(p_person_id integer) RETURNS SETOF person_addresses LANGUAGE sql STABLE AS $$
	SELECT * FROM person_addresses
	 WHERE person_id = p_person_id AND coalesce(valid_from <= current_date, true) AND coalesce(valid_to >= current_date, true)
	 ORDER BY valid_from DESC NULLS LAST;
$$;

-- Always one row: the address valid today, or id 0 when there is none.
CREATE FUNCTION get_person_address(p_person_id integer) RETURNS SETOF addresses LANGUAGE sql STABLE AS $$
	SELECT coalesce(a.id, 0), a.county, a.country, a.city, a.street, a.house, a.postcode, a.phone, a.comment
	  FROM (SELECT 1) AS one
	  LEFT JOIN addresses a ON a.id = (SELECT address_id FROM person_addresses_today(p_person_id) LIMIT 1);
$$;

-- The persons living at the address today.
CREATE FUNCTION f_get_address_persons(p_address_id integer) RETURNS SETOF persons LANGUAGE sql STABLE AS $$
	SELECT * FROM persons p
	 WHERE NOT p.deleted AND EXISTS (SELECT FROM person_addresses_today(p.id) t WHERE t.address_id = p_address_id);
$$;

CREATE FUNCTION create_person_address(p_person_id integer, p_address_id integer, p_valid_from date, p_valid_to date,
		p_congregation_id integer) RETURNS integer LANGUAGE sql AS $$
	INSERT INTO person_addresses (person_id, address_id, valid_from, valid_to, congregation_id)
	VALUES (p_person_id, p_address_id, p_valid_from, p_valid_to, p_congregation_id) RETURNING id;
$$;

CREATE FUNCTION modify_person_address(p_id integer, p_valid_from date, p_valid_to date, p_person_id integer,
		p_congregation_id integer) RETURNS void LANGUAGE sql AS $$
	UPDATE person_addresses SET valid_from = p_valid_from, valid_to = p_valid_to, person_id = p_person_id WHERE id = p_id;
$$;

CREATE FUNCTION delete_person_address(p_id integer, p_congregation_id integer) RETURNS void LANGUAGE sql AS $$
	DELETE FROM person_addresses WHERE id = p_id;
$$;

-- The period of every person at the address, as the congregation registered them.
CREATE FUNCTION modify_persons_addresses(p_address_id integer, p_valid_from date, p_valid_to date,
		p_congregation_id integer) RETURNS void LANGUAGE sql AS $$
	UPDATE person_addresses SET valid_from = p_valid_from, valid_to = p_valid_to
	 WHERE address_id = p_address_id AND congregation_id = p_congregation_id;
$$;

CREATE FUNCTION modify_address_person(p_old_person_id integer, p_new_person_id integer) RETURNS void LANGUAGE sql AS $$
	UPDATE person_addresses SET person_id = p_new_person_id WHERE person_id = p_old_person_id;
$$;

-- Attributes

CREATE TABLE attributes (id serial PRIMARY KEY, name text NOT NULL);

INSERT INTO attributes (name) VALUES ('vabatahtlik'), ('koduõnnistuse soov'), ('kodune'), ('ajakirja tellija'), ('nõukogu liige');

CREATE TABLE person_attributes (
	person_id integer REFERENCES persons ON DELETE CASCADE,
	attribute_id integer REFERENCES attributes ON DELETE CASCADE,
	congregation_id integer REFERENCES congregations ON DELETE SET NULL,
	PRIMARY KEY (person_id, attribute_id)
);

CREATE VIEW v_person_attributes AS
	SELECT a.id, a.name, pa.person_id FROM person_attributes pa JOIN attributes a ON a.id = pa.attribute_id;

CREATE FUNCTION add_person_attribute(p_person_id integer, p_congregation_id integer, p_attribute_id integer)
		RETURNS void LANGUAGE sql AS $$
	INSERT INTO person_attributes (person_id, attribute_id, congregation_id)
	VALUES (p_person_id, p_attribute_id, p_congregation_id) ON CONFLICT DO NOTHING;
$$;

CREATE FUNCTION remove_person_attribute(p_person_id integer, p_congregation_id integer, p_attribute_id integer)
		RETURNS void LANGUAGE sql AS $$
	DELETE FROM person_attributes WHERE person_id = p_person_id AND attribute_id = p_attribute_id;
$$;

-- Relationships: what person1 is to person2; an ended one is kept with its end date.

CREATE TABLE relationships (
	id serial PRIMARY KEY,
	person1_id integer NOT NULL REFERENCES persons ON DELETE CASCADE,
	person2_id integer NOT NULL REFERENCES persons ON DELETE CASCADE,
	type_id integer REFERENCES relationship_types,
	comment text,
	congregation_id integer REFERENCES congregations ON DELETE SET NULL,
	ended date
);

CREATE VIEW v_relationships AS
	SELECT r.id, r.person1_id, r.person2_id, r.type_id, t.name AS type_name, r.comment
	  FROM relationships r
	  LEFT JOIN relationship_types t ON t.id = r.type_id
	 WHERE r.ended IS NULL;

-- The current relationship between the two persons, either way round.
CREATE FUNCTION f_get_relationship(p_person1_id integer, p_person2_id integer) RETURNS SETOF v_relationships
		LANGUAGE sql STABLE AS $$
	SELECT * FROM v_relationships
	 WHERE (person1_id = p_person1_id AND person2_id = p_person2_id) OR (person1_id = p_person2_id AND person2_id = p_person1_id);
$$;

CREATE FUNCTION set_relationship(p_congregation_id integer, p_person1_id integer, p_person2_id integer,
		p_type_id integer, p_comment text) RETURNS void LANGUAGE sql AS $$
	UPDATE relationships SET ended = current_date
	 WHERE id IN (SELECT id FROM f_get_relationship(p_person1_id, p_person2_id));
	INSERT INTO relationships (person1_id, person2_id, type_id, comment, congregation_id)
	VALUES (p_person1_id, p_person2_id, p_type_id, p_comment, p_congregation_id);
$$;

CREATE FUNCTION end_relationship(p_congregation_id integer, p_person1_id integer, p_person2_id integer)
		RETURNS void LANGUAGE sql AS $$
	UPDATE relationships SET ended = current_date
	 WHERE id IN (SELECT id FROM f_get_relationship(p_person1_id, p_person2_id));
$$;

CREATE FUNCTION get_father_id(p_person_id integer) RETURNS integer LANGUAGE sql STABLE AS $$
	SELECT person1_id FROM v_relationships WHERE person2_id = p_person_id AND type_id = 1 LIMIT 1;
$$;

CREATE FUNCTION get_mother_id(p_person_id integer) RETURNS integer LANGUAGE sql STABLE AS $$
	SELECT person1_id FROM v_relationships WHERE person2_id = p_person_id AND type_id = 2 LIMIT 1;
$$;

CREATE FUNCTION get_partner_id(p_person_id integer) RETURNS integer LANGUAGE sql STABLE AS $$
	SELECT CASE WHEN person1_id = p_person_id THEN person2_id ELSE person1_id END
	  FROM v_relationships WHERE p_person_id IN (person1_id, person2_id) AND type_id = 3 LIMIT 1;
$$;

CREATE FUNCTION get_children_persons(p_person_id integer) RETURNS TABLE (id integer, firstname text, lastname text)
		LANGUAGE sql STABLE AS $$
	SELECT p.id, p.firstname, p.lastname FROM v_relationships r JOIN persons p ON p.id = r.person2_id
	 WHERE r.person1_id = p_person_id AND r.type_id IN (1, 2) AND NOT p.deleted ORDER BY p.birthdate;
$$;

-- Relatives other than father, mother, spouse and children, with the kind of the relationship.
CREATE VIEW v_other_relatives AS
	SELECT r.person2_id AS main_person_id, r.type_id, t.name AS type_name, p.*
	  FROM relationships r JOIN persons p ON p.id = r.person1_id JOIN relationship_types t ON t.id = r.type_id
	 WHERE r.ended IS NULL AND r.type_id NOT IN (1, 2, 3) AND NOT p.deleted
	UNION ALL
	SELECT r.person1_id, r.type_id, t.name, p.*
	  FROM relationships r JOIN persons p ON p.id = r.person2_id JOIN relationship_types t ON t.id = r.type_id
	 WHERE r.ended IS NULL AND r.type_id NOT IN (1, 2, 3) AND NOT p.deleted;

-- The persons at most p_level relationship steps away.
CREATE FUNCTION f_search_person_relatives(p_person_id integer, p_level integer) RETURNS SETOF persons
		LANGUAGE sql STABLE AS $$
	WITH RECURSIVE near (id, level) AS (
		SELECT p_person_id, 0
		UNION
		SELECT CASE WHEN r.person1_id = n.id THEN r.person2_id ELSE r.person1_id END, n.level + 1
		  FROM near n JOIN v_relationships r ON n.id IN (r.person1_id, r.person2_id)
		 WHERE n.level < p_level)
	SELECT p.* FROM persons p WHERE NOT p.deleted AND p.id <> p_person_id AND p.id IN (SELECT id FROM near);
$$;

-- The person search, in two calls on one connection: prepare_person_search gathers the ids of the
-- matching persons into a temporary table, f_search_person_test returns those persons. A NULL
-- criterion does not filter; names and code are LIKE patterns, attributes lists of ids.
CREATE FUNCTION prepare_person_search(p_lastname text, p_firstname text, p_code text, p_congregation_id integer,
		p_full_member_last_year boolean, p_full_member_this_year boolean, p_age_from integer, p_age_to integer,
		p_day_from integer, p_month_from integer, p_day_to integer, p_month_to integer, p_city text, p_postcode text,
		p_comment text, p_sex integer, p_positive_attributes text, p_negative_attributes text, p_group_id integer,
		p_donation_from double precision, p_donation_to double precision, p_donation_date_from date,
		p_donation_date_to date, p_donation_type integer, p_death_date_from date, p_death_date_to date,
		p_event_type integer, p_event_date_from date, p_event_date_to date) RETURNS void LANGUAGE plpgsql AS $$
DECLARE
	v_birthdays boolean := num_nonnulls(p_day_from, p_month_from, p_day_to, p_month_to) > 0;
	v_from integer := coalesce(p_month_from, 1) * 100 + coalesce(p_day_from, 1);
	v_to integer := coalesce(p_month_to, 12) * 100 + coalesce(p_day_to, 31);
BEGIN
	CREATE TEMP TABLE IF NOT EXISTS person_search (id integer) ON COMMIT DROP;
	DELETE FROM person_search;
	INSERT INTO person_search
	SELECT p.id FROM v_my_persons p
	  LEFT JOIN addresses a ON a.id = (SELECT address_id FROM person_addresses_today(p.id) LIMIT 1)
	  CROSS JOIN LATERAL (SELECT to_char(p.birthdate, 'MMDD')::integer AS birthday,
	                             date_part('year', age(p.birthdate)) AS age) b
	 WHERE (p_lastname IS NULL OR p.lastname ILIKE p_lastname) AND (p_firstname IS NULL OR p.firstname ILIKE p_firstname)
	   AND (p_code IS NULL OR p.code LIKE p_code) AND (p_congregation_id IS NULL OR p.congregation_id = p_congregation_id)
	   AND (p_full_member_last_year IS NULL OR p.full_member_last_year = p_full_member_last_year)
	   AND (p_full_member_this_year IS NULL OR p.full_member_this_year = p_full_member_this_year)
	   AND (p_age_from IS NULL OR b.age >= p_age_from) AND (p_age_to IS NULL OR b.age <= p_age_to)
	   AND (NOT v_birthdays OR CASE WHEN v_from <= v_to THEN b.birthday BETWEEN v_from AND v_to
	                                ELSE b.birthday >= v_from OR b.birthday <= v_to END)
	   AND (p_city IS NULL OR a.city ILIKE p_city) AND (p_postcode IS NULL OR a.postcode LIKE p_postcode)
	   AND (p_comment IS NULL OR p.comment ILIKE '%' || p_comment || '%') AND (p_sex IS NULL OR p.sex = p_sex)
	   AND (p_positive_attributes IS NULL OR NOT EXISTS (
	        SELECT unnest(string_to_array(p_positive_attributes, ',')::integer[])
	        EXCEPT SELECT attribute_id FROM person_attributes WHERE person_id = p.id))
	   AND (p_negative_attributes IS NULL OR NOT EXISTS (
	        SELECT FROM person_attributes WHERE person_id = p.id
	           AND attribute_id = ANY (string_to_array(p_negative_attributes, ',')::integer[])))
	   AND (p_group_id IS NULL OR EXISTS (SELECT FROM group_members WHERE group_id = p_group_id AND person_id = p.id))
	   AND (p_death_date_from IS NULL OR p.deathdate >= p_death_date_from)
	   AND (p_death_date_to IS NULL OR p.deathdate <= p_death_date_to);
END $$;

CREATE FUNCTION f_search_person_test(p_lastname text, p_firstname text, p_code text, p_congregation_id integer,
		p_full_member_last_year boolean, p_full_member_this_year boolean, p_age_from integer, p_age_to integer,
		p_day_from integer, p_month_from integer, p_day_to integer, p_month_to integer, p_city text, p_postcode text,
		p_comment text, p_sex integer, p_positive_attributes text, p_negative_attributes text, p_group_id integer,
		p_donation_from double precision, p_donation_to double precision, p_donation_date_from date,
		p_donation_date_to date, p_donation_type integer, p_death_date_from date, p_death_date_to date,
		p_event_type integer, p_event_date_from date, p_event_date_to date) RETURNS SETOF persons LANGUAGE plpgsql AS $$
BEGIN
	RETURN QUERY SELECT p.* FROM persons p WHERE p.id IN (SELECT id FROM person_search);
END $$;

-- Grants: the group role of the application users may use every table, view and sequence.

GRANT USAGE ON SCHEMA public TO koguja_users;
GRANT SELECT, INSERT, UPDATE, DELETE ON ALL TABLES IN SCHEMA public TO koguja_users;
GRANT USAGE, SELECT ON ALL SEQUENCES IN SCHEMA public TO koguja_users;
