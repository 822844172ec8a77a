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

CREATE VIEW v_religions AS SELECT id, name FROM religions ORDER BY id;
CREATE VIEW v_nationalities AS SELECT id, name FROM nationalities ORDER BY id;
CREATE VIEW v_citizenships AS SELECT id, name FROM citizenships ORDER BY id;
CREATE VIEW v_relationship_types AS SELECT id, name FROM relationship_types ORDER BY id;
CREATE VIEW v_roles AS SELECT id, name FROM roles ORDER BY name;

CREATE TABLE deaneries (id serial PRIMARY KEY, name text NOT NULL);

CREATE TABLE congregations (
	id serial PRIMARY KEY,
	name text NOT NULL,
	deanery_id integer REFERENCES deaneries,
	location text,
	email text,
	address_id integer REFERENCES addresses
);

CREATE VIEW v_deaneries AS SELECT id, name FROM deaneries ORDER BY name;
CREATE VIEW v_congregations AS SELECT id, name, location, email, deanery_id, address_id FROM congregations;

CREATE TABLE locations (
	id serial PRIMARY KEY,
	name text NOT NULL,
	congregation_id integer NOT NULL REFERENCES congregations ON DELETE CASCADE
);

CREATE VIEW v_locations AS SELECT id, name, congregation_id FROM locations ORDER BY name;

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

CREATE VIEW v_group_names AS SELECT id, name FROM group_names ORDER BY name;
CREATE VIEW v_groups AS SELECT id, name, name_id, congregation_id FROM groups ORDER BY name;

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

CREATE VIEW v_donation_intended_uses AS SELECT id, name, congregation_id FROM donation_intended_uses ORDER BY name;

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
	UPDATE persons SET marital_status = p_marital_status, modified_on = clock_timestamp(), modified_by = current_user
	 WHERE id = p_person_id RETURNING marital_status;
$$;

CREATE FUNCTION get_person_citizenship(p_person_id integer) RETURNS integer LANGUAGE sql STABLE AS $$
	SELECT citizenship_id FROM persons WHERE id = p_person_id;
$$;

CREATE FUNCTION set_person_citizenship(p_person_id integer, p_citizenship_id integer) RETURNS integer LANGUAGE sql AS $$
	UPDATE persons SET citizenship_id = p_citizenship_id, modified_on = clock_timestamp(), modified_by = current_user
	 WHERE id = p_person_id RETURNING citizenship_id;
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
-- criterion does not filter; names and code are LIKE patterns, attributes lists of ids. The donation
-- sum limits come as real, as the DAO binds them, and the sum is compared as real.
CREATE FUNCTION prepare_person_search(p_lastname text, p_firstname text, p_code text, p_congregation_id integer,
		p_full_member_last_year boolean, p_full_member_this_year boolean, p_age_from integer, p_age_to integer,
		p_day_from integer, p_month_from integer, p_day_to integer, p_month_to integer, p_city text, p_postcode text,
		p_comment text, p_sex integer, p_positive_attributes text, p_negative_attributes text, p_group_id integer,
		p_donation_from real, p_donation_to real, p_donation_date_from date,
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
	 CROSS JOIN LATERAL get_person_address(p.id) a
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
	   AND (p_death_date_to IS NULL OR p.deathdate <= p_death_date_to)
	   AND (num_nonnulls(p_event_type, p_event_date_from, p_event_date_to) = 0 OR EXISTS (
	        SELECT FROM v_all_events e WHERE e.person_id = p.id AND (p_event_type IS NULL OR e.type = p_event_type)
	           AND (p_event_date_from IS NULL OR e.event_date >= p_event_date_from)
	           AND (p_event_date_to IS NULL OR e.event_date <= p_event_date_to)))
	   AND (num_nonnulls(p_donation_from, p_donation_to, p_donation_date_from, p_donation_date_to, p_donation_type) = 0
	        OR EXISTS (SELECT FROM donations d
	                    WHERE d.person_id = p.id AND NOT d.deleted
	                      AND (p_donation_date_from IS NULL OR d.donation_date >= p_donation_date_from)
	                      AND (p_donation_date_to IS NULL OR d.donation_date <= p_donation_date_to)
	                      AND (p_donation_type IS NULL OR d.type_id = p_donation_type)
	                   HAVING count(*) > 0 AND (p_donation_from IS NULL OR sum(d.amount)::real >= p_donation_from)
	                      AND (p_donation_to IS NULL OR sum(d.amount)::real <= p_donation_to)));
END $$;

CREATE FUNCTION f_search_person_test(p_lastname text, p_firstname text, p_code text, p_congregation_id integer,
		p_full_member_last_year boolean, p_full_member_this_year boolean, p_age_from integer, p_age_to integer,
		p_day_from integer, p_month_from integer, p_day_to integer, p_month_to integer, p_city text, p_postcode text,
		p_comment text, p_sex integer, p_positive_attributes text, p_negative_attributes text, p_group_id integer,
		p_donation_from real, p_donation_to real, p_donation_date_from date,
		p_donation_date_to date, p_donation_type integer, p_death_date_from date, p_death_date_to date,
		p_event_type integer, p_event_date_from date, p_event_date_to date) RETURNS SETOF persons LANGUAGE plpgsql AS $$
BEGIN
	RETURN QUERY SELECT p.* FROM persons p WHERE p.id IN (SELECT id FROM person_search);
END $$;

-- Church events: baptisms, confirmations, weddings, funerals. Their tables inherit church_events,
-- which holds no rows of its own, so their ids come from one sequence. A record keeps the names of
-- its person as they were; a deleted person's records keep only the names.

CREATE TABLE church_events (
	id serial PRIMARY KEY,
	doc_nr text,
	congregation_id integer,
	congregation_name text,
	application_date date,
	state integer,
	event_date date,
	event_date_fuzzy_end date,
	event_start time,
	event_end time,
	scriptural_passage text,
	legitimation text,
	officiant_id integer,
	location_id integer,
	comment text,
	donation_id integer,
	book text,
	page text,
	deleted boolean NOT NULL DEFAULT false,
	modified_comment text,
	modified_on timestamp NOT NULL DEFAULT clock_timestamp(),
	modified_by text NOT NULL DEFAULT current_user
);

CREATE TABLE baptisms (PRIMARY KEY (id), person_id integer REFERENCES persons, person_firstname text,
	person_lastname text, person_birthdate date, person_code text, is_godfather boolean) INHERITS (church_events);
CREATE TABLE confirmations (PRIMARY KEY (id), person_id integer REFERENCES persons, person_firstname text,
	person_lastname text, person_birthdate date, person_code text, mark text) INHERITS (church_events);
CREATE TABLE funerals (PRIMARY KEY (id), person_id integer REFERENCES persons, person_firstname text,
	person_lastname text, person_birthdate date, person_code text, death_date date, death_place text,
	death_cert_no text, death_reason text, burial_permission boolean, cremation_time date, burial_time date,
	grave_location text, is_reburial boolean) INHERITS (church_events);
CREATE TABLE weddings (PRIMARY KEY (id), bride_id integer REFERENCES persons, bride_firstname text,
	bride_lastname text, bride_birthdate date, bride_code text, bride_marital_status integer,
	groom_id integer REFERENCES persons, groom_firstname text, groom_lastname text, groom_birthdate date,
	groom_code text, groom_marital_status integer, new_congregation_id integer, marriage_is_registered boolean,
	marriage_reg_date date, marriage_reg_place text, marriage_cert_no text, marriage_convention_verified boolean)
	INHERITS (church_events);

CREATE TABLE baptisms_history (LIKE baptisms);
ALTER TABLE baptisms_history RENAME id TO baptism_id;
ALTER TABLE baptisms_history ADD id serial PRIMARY KEY;
CREATE TABLE confirmations_history (LIKE confirmations);
ALTER TABLE confirmations_history RENAME id TO confirmation_id;
ALTER TABLE confirmations_history ADD id serial PRIMARY KEY;
CREATE TABLE funerals_history (LIKE funerals);
ALTER TABLE funerals_history RENAME id TO funeral_id;
ALTER TABLE funerals_history ADD id serial PRIMARY KEY;
CREATE TABLE weddings_history (LIKE weddings);
ALTER TABLE weddings_history RENAME id TO wedding_id;
ALTER TABLE weddings_history ADD id serial PRIMARY KEY;

CREATE VIEW v_my_baptisms AS SELECT * FROM baptisms WHERE NOT deleted AND my_permission(congregation_id) IS NOT NULL;
CREATE VIEW v_my_confirmations AS SELECT * FROM confirmations WHERE NOT deleted AND my_permission(congregation_id) IS NOT NULL;
CREATE VIEW v_my_funerals AS SELECT * FROM funerals WHERE NOT deleted AND my_permission(congregation_id) IS NOT NULL;
CREATE VIEW v_my_weddings AS SELECT * FROM weddings WHERE NOT deleted AND my_permission(congregation_id) IS NOT NULL;

CREATE VIEW v_my_baptisms_history AS
	SELECT * FROM baptisms_history WHERE my_permission(congregation_id) IS NOT NULL ORDER BY id;
CREATE VIEW v_my_confirmations_history AS
	SELECT * FROM confirmations_history WHERE my_permission(congregation_id) IS NOT NULL ORDER BY id;
-- The funeral history names the death date death_time.
CREATE VIEW v_my_funerals_history AS
	SELECT *, death_date AS death_time FROM funerals_history WHERE my_permission(congregation_id) IS NOT NULL ORDER BY id;
CREATE VIEW v_my_weddings_history AS
	SELECT * FROM weddings_history WHERE my_permission(congregation_id) IS NOT NULL ORDER BY id;

-- Keeps the record's present state in its table's history (the table's name with _history).
CREATE FUNCTION keep_history(p_table text, p_id integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	EXECUTE format('INSERT INTO %I SELECT * FROM %I WHERE id = $1', p_table || '_history', p_table) USING p_id;
END $$;

-- Marks the record deleted by the logged-in user; the history keeps the deleted state.
CREATE FUNCTION delete_record(p_table text, p_id integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	EXECUTE format('UPDATE %I SET deleted = true, modified_on = clock_timestamp(), modified_by = current_user'
	               ' WHERE id = $1', p_table) USING p_id;
	PERFORM keep_history(p_table, p_id);
END $$;

-- The next document number of the table's records of that congregation.
CREATE FUNCTION next_doc_nr(p_table text, p_congregation_id integer) RETURNS text LANGUAGE plpgsql STABLE AS $$
DECLARE
	v_count integer;
BEGIN
	EXECUTE format('SELECT count(*) FROM %I WHERE congregation_id IS NOT DISTINCT FROM $1', p_table)
	   INTO v_count USING p_congregation_id;
	RETURN (v_count + 1)::text;
END $$;

-- Links the record to a person (p_side: person, bride or groom) and keeps the person's names;
-- without a person the names stay as they were.
CREATE FUNCTION link_person(p_table text, p_id integer, p_side text, p_person_id integer) RETURNS void
		LANGUAGE plpgsql AS $$
BEGIN
	EXECUTE format('UPDATE %1$I SET %2$I = $2 WHERE id = $1', p_table, p_side || '_id') USING p_id, p_person_id;
	EXECUTE format('UPDATE %1$I e SET %2$I = p.firstname, %3$I = p.lastname, %4$I = p.birthdate, %5$I = p.code'
	               '  FROM persons p WHERE e.id = $1 AND p.id = $2', p_table, p_side || '_firstname',
	               p_side || '_lastname', p_side || '_birthdate', p_side || '_code') USING p_id, p_person_id;
END $$;

-- Stores the fields every church event has; p_id NULL adds a new event. Returns the event's id.
CREATE FUNCTION save_church_event(p_table text, p_id integer, p_doc_nr text, p_congregation_id integer,
		p_congregation_name text, p_application_date date, p_state integer, p_event_date date,
		p_event_date_fuzzy_end date, p_event_start time, p_event_end time, p_scriptural_passage text,
		p_legitimation text, p_officiant_id integer, p_location_id integer, p_comment text, p_book text, p_page text,
		p_modified_comment text) RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	v_id integer := p_id;
BEGIN
	IF v_id IS NULL THEN
		EXECUTE format('INSERT INTO %I (doc_nr) VALUES ($1) RETURNING id', p_table) INTO v_id USING p_doc_nr;
	ELSE
		PERFORM keep_history(p_table, v_id);
	END IF;
	EXECUTE format('UPDATE %I SET congregation_id = $2, congregation_name = $3, application_date = $4, state = $5,'
	               ' event_date = $6, event_date_fuzzy_end = $7, event_start = $8, event_end = $9,'
	               ' scriptural_passage = $10, legitimation = $11, officiant_id = $12, location_id = $13, comment = $14,'
	               ' book = $15, page = $16, modified_comment = $17, modified_on = clock_timestamp(),'
	               ' modified_by = current_user WHERE id = $1', p_table)
	  USING v_id, p_congregation_id, p_congregation_name, p_application_date, p_state, p_event_date,
	        p_event_date_fuzzy_end, p_event_start, p_event_end, p_scriptural_passage, p_legitimation, p_officiant_id,
	        p_location_id, p_comment, p_book, p_page, p_modified_comment;
	RETURN v_id;
END $$;

CREATE FUNCTION get_next_baptism_doc_nr(p_congregation_id integer) RETURNS text LANGUAGE sql STABLE AS $$
	SELECT next_doc_nr('baptisms', p_congregation_id);
$$;

CREATE FUNCTION get_next_confirmation_doc_nr(p_congregation_id integer) RETURNS text LANGUAGE sql STABLE AS $$
	SELECT next_doc_nr('confirmations', p_congregation_id);
$$;

CREATE FUNCTION get_next_wedding_doc_nr(p_congregation_id integer) RETURNS text LANGUAGE sql STABLE AS $$
	SELECT next_doc_nr('weddings', p_congregation_id);
$$;

CREATE FUNCTION get_next_funeral_doc_nr(p_congregation_id integer) RETURNS text LANGUAGE sql STABLE AS $$
	SELECT next_doc_nr('funerals', p_congregation_id);
$$;

-- Baptisms; p_id NULL adds one.
CREATE FUNCTION save_baptism(p_id integer, p_doc_nr text, p_congregation_id integer, p_congregation_name text,
		p_application_date date, p_state integer, p_event_date date, p_event_date_fuzzy_end date, p_event_start time,
		p_event_end time, p_scriptural_passage text, p_legitimation text, p_officiant_id integer, p_location_id integer,
		p_comment text, p_person_id integer, p_is_godfather boolean, p_book text, p_page text, p_modified_comment text)
		RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	v_id integer := save_church_event('baptisms', p_id, p_doc_nr, p_congregation_id, p_congregation_name,
		p_application_date, p_state, p_event_date, p_event_date_fuzzy_end, p_event_start, p_event_end,
		p_scriptural_passage, p_legitimation, p_officiant_id, p_location_id, p_comment, p_book, p_page, p_modified_comment);
BEGIN
	PERFORM link_person('baptisms', v_id, 'person', p_person_id);
	UPDATE baptisms SET is_godfather = p_is_godfather WHERE id = v_id;
	RETURN v_id;
END $$;

CREATE FUNCTION create_baptism(p_acting_congregation_id integer, p_doc_nr text, p_congregation_id integer,
		p_congregation_name text, p_application_date date, p_state integer, p_event_date date,
		p_event_date_fuzzy_end date, p_event_start time, p_event_end time, p_scriptural_passage text,
		p_legitimation text, p_officiant_id integer, p_location_id integer, p_comment text, p_person_id integer,
		p_is_godfather boolean, p_book text, p_page text, p_modified_comment text) RETURNS integer LANGUAGE sql AS $$
	SELECT save_baptism(NULL, p_doc_nr, p_congregation_id, p_congregation_name, p_application_date, p_state,
		p_event_date, p_event_date_fuzzy_end, p_event_start, p_event_end, p_scriptural_passage, p_legitimation,
		p_officiant_id, p_location_id, p_comment, p_person_id, p_is_godfather, p_book, p_page, p_modified_comment);
$$;

CREATE FUNCTION modify_baptism(p_id integer, p_acting_congregation_id integer, p_congregation_id integer,
		p_congregation_name text, p_application_date date, p_state integer, p_event_date date,
		p_event_date_fuzzy_end date, p_event_start time, p_event_end time, p_scriptural_passage text,
		p_legitimation text, p_officiant_id integer, p_location_id integer, p_comment text, p_person_id integer,
		p_is_godfather boolean, p_book text, p_page text, p_modified_comment text) RETURNS integer LANGUAGE sql AS $$
	SELECT save_baptism(p_id, NULL, p_congregation_id, p_congregation_name, p_application_date, p_state,
		p_event_date, p_event_date_fuzzy_end, p_event_start, p_event_end, p_scriptural_passage, p_legitimation,
		p_officiant_id, p_location_id, p_comment, p_person_id, p_is_godfather, p_book, p_page, p_modified_comment);
$$;

CREATE FUNCTION delete_baptism(p_id integer, p_congregation_id integer) RETURNS void LANGUAGE sql AS $$
	SELECT delete_record('baptisms', p_id);
$$;

-- Confirmations; p_id NULL adds one.
CREATE FUNCTION save_confirmation(p_id integer, p_doc_nr text, p_congregation_id integer, p_congregation_name text,
		p_application_date date, p_state integer, p_event_date date, p_event_date_fuzzy_end date, p_event_start time,
		p_event_end time, p_scriptural_passage text, p_legitimation text, p_officiant_id integer, p_location_id integer,
		p_comment text, p_person_id integer, p_mark text, p_book text, p_page text, p_modified_comment text)
		RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	v_id integer := save_church_event('confirmations', p_id, p_doc_nr, p_congregation_id, p_congregation_name,
		p_application_date, p_state, p_event_date, p_event_date_fuzzy_end, p_event_start, p_event_end,
		p_scriptural_passage, p_legitimation, p_officiant_id, p_location_id, p_comment, p_book, p_page, p_modified_comment);
BEGIN
	PERFORM link_person('confirmations', v_id, 'person', p_person_id);
	UPDATE confirmations SET mark = p_mark WHERE id = v_id;
	RETURN v_id;
END $$;

CREATE FUNCTION create_confirmation(p_acting_congregation_id integer, p_doc_nr text, p_congregation_id integer,
		p_congregation_name text, p_application_date date, p_state integer, p_event_date date,
		p_event_date_fuzzy_end date, p_event_start time, p_event_end time, p_scriptural_passage text,
		p_legitimation text, p_officiant_id integer, p_location_id integer, p_comment text, p_person_id integer,
		p_mark text, p_book text, p_page text) RETURNS integer LANGUAGE sql AS $$
	SELECT save_confirmation(NULL, p_doc_nr, p_congregation_id, p_congregation_name, p_application_date, p_state,
		p_event_date, p_event_date_fuzzy_end, p_event_start, p_event_end, p_scriptural_passage, p_legitimation,
		p_officiant_id, p_location_id, p_comment, p_person_id, p_mark, p_book, p_page, NULL);
$$;

CREATE FUNCTION modify_confirmation(p_id integer, p_acting_congregation_id integer, p_congregation_id integer,
		p_congregation_name text, p_application_date date, p_state integer, p_event_date date,
		p_event_date_fuzzy_end date, p_event_start time, p_event_end time, p_scriptural_passage text,
		p_legitimation text, p_officiant_id integer, p_location_id integer, p_comment text, p_person_id integer,
		p_mark text, p_book text, p_page text, p_modified_comment text) RETURNS integer LANGUAGE sql AS $$
	SELECT save_confirmation(p_id, NULL, p_congregation_id, p_congregation_name, p_application_date, p_state,
		p_event_date, p_event_date_fuzzy_end, p_event_start, p_event_end, p_scriptural_passage, p_legitimation,
		p_officiant_id, p_location_id, p_comment, p_person_id, p_mark, p_book, p_page, p_modified_comment);
$$;

CREATE FUNCTION delete_confirmation(p_id integer, p_congregation_id integer) RETURNS void LANGUAGE sql AS $$
	SELECT delete_record('confirmations', p_id);
$$;

-- Funerals; p_id NULL adds one.
CREATE FUNCTION save_funeral(p_id integer, p_doc_nr text, p_congregation_id integer, p_congregation_name text,
		p_application_date date, p_state integer, p_event_date date, p_event_date_fuzzy_end date, p_event_start time,
		p_event_end time, p_scriptural_passage text, p_legitimation text, p_officiant_id integer, p_location_id integer,
		p_comment text, p_person_id integer, p_death_date date, p_death_place text, p_death_cert_no text,
		p_death_reason text, p_burial_permission boolean, p_cremation_time date, p_burial_time date,
		p_grave_location text, p_is_reburial boolean, p_book text, p_page text, p_modified_comment text)
		RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	v_id integer := save_church_event('funerals', p_id, p_doc_nr, p_congregation_id, p_congregation_name,
		p_application_date, p_state, p_event_date, p_event_date_fuzzy_end, p_event_start, p_event_end,
		p_scriptural_passage, p_legitimation, p_officiant_id, p_location_id, p_comment, p_book, p_page, p_modified_comment);
BEGIN
	PERFORM link_person('funerals', v_id, 'person', p_person_id);
	UPDATE funerals SET death_date = p_death_date, death_place = p_death_place, death_cert_no = p_death_cert_no,
	       death_reason = p_death_reason, burial_permission = p_burial_permission, cremation_time = p_cremation_time,
	       burial_time = p_burial_time, grave_location = p_grave_location, is_reburial = p_is_reburial
	 WHERE id = v_id;
	RETURN v_id;
END $$;

CREATE FUNCTION create_funeral(p_acting_congregation_id integer, p_doc_nr text, p_congregation_id integer,
		p_congregation_name text, p_application_date date, p_state integer, p_event_date date,
		p_event_date_fuzzy_end date, p_event_start time, p_event_end time, p_scriptural_passage text,
		p_legitimation text, p_officiant_id integer, p_location_id integer, p_comment text, p_person_id integer,
		p_death_date date, p_death_place text, p_death_cert_no text, p_death_reason text, p_burial_permission boolean,
		p_cremation_time date, p_burial_time date, p_grave_location text, p_is_reburial boolean, p_book text,
		p_page text, p_modified_comment text) RETURNS integer LANGUAGE sql AS $$
	SELECT save_funeral(NULL, p_doc_nr, p_congregation_id, p_congregation_name, p_application_date, p_state,
		p_event_date, p_event_date_fuzzy_end, p_event_start, p_event_end, p_scriptural_passage, p_legitimation,
		p_officiant_id, p_location_id, p_comment, p_person_id, p_death_date, p_death_place, p_death_cert_no,
		p_death_reason, p_burial_permission, p_cremation_time, p_burial_time, p_grave_location, p_is_reburial, p_book,
		p_page, p_modified_comment);
$$;

CREATE FUNCTION modify_funeral(p_id integer, p_acting_congregation_id integer, p_congregation_id integer,
		p_congregation_name text, p_application_date date, p_state integer, p_event_date date,
		p_event_date_fuzzy_end date, p_event_start time, p_event_end time, p_scriptural_passage text,
		p_legitimation text, p_officiant_id integer, p_location_id integer, p_comment text, p_person_id integer,
		p_death_date date, p_death_place text, p_death_cert_no text, p_death_reason text, p_burial_permission boolean,
		p_cremation_time date, p_burial_time date, p_grave_location text, p_is_reburial boolean, p_book text,
		p_page text, p_modified_comment text) RETURNS integer LANGUAGE sql AS $$
	SELECT save_funeral(p_id, NULL, p_congregation_id, p_congregation_name, p_application_date, p_state,
		p_event_date, p_event_date_fuzzy_end, p_event_start, p_event_end, p_scriptural_passage, p_legitimation,
		p_officiant_id, p_location_id, p_comment, p_person_id, p_death_date, p_death_place, p_death_cert_no,
		p_death_reason, p_burial_permission, p_cremation_time, p_burial_time, p_grave_location, p_is_reburial, p_book,
		p_page, p_modified_comment);
$$;

CREATE FUNCTION delete_funeral(p_id integer, p_congregation_id integer) RETURNS void LANGUAGE sql AS $$
	SELECT delete_record('funerals', p_id);
$$;

-- Weddings; p_id NULL adds one.
CREATE FUNCTION save_wedding(p_id integer, p_doc_nr text, p_congregation_id integer, p_congregation_name text,
		p_application_date date, p_state integer, p_event_date date, p_event_date_fuzzy_end date, p_event_start time,
		p_event_end time, p_scriptural_passage text, p_legitimation text, p_officiant_id integer, p_location_id integer,
		p_comment text, p_bride_id integer, p_bride_marital_status integer, p_groom_id integer,
		p_groom_marital_status integer, p_new_congregation_id integer, p_marriage_is_registered boolean,
		p_marriage_reg_date date, p_marriage_reg_place text, p_marriage_cert_no text,
		p_marriage_convention_verified boolean, p_book text, p_page text, p_modified_comment text)
		RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	v_id integer := save_church_event('weddings', p_id, p_doc_nr, p_congregation_id, p_congregation_name,
		p_application_date, p_state, p_event_date, p_event_date_fuzzy_end, p_event_start, p_event_end,
		p_scriptural_passage, p_legitimation, p_officiant_id, p_location_id, p_comment, p_book, p_page, p_modified_comment);
BEGIN
	PERFORM link_person('weddings', v_id, 'bride', p_bride_id);
	PERFORM link_person('weddings', v_id, 'groom', p_groom_id);
	UPDATE weddings SET bride_marital_status = p_bride_marital_status, groom_marital_status = p_groom_marital_status,
	       new_congregation_id = p_new_congregation_id, marriage_is_registered = p_marriage_is_registered,
	       marriage_reg_date = p_marriage_reg_date, marriage_reg_place = p_marriage_reg_place,
	       marriage_cert_no = p_marriage_cert_no, marriage_convention_verified = p_marriage_convention_verified
	 WHERE id = v_id;
	RETURN v_id;
END $$;

CREATE FUNCTION create_wedding(p_acting_congregation_id integer, p_doc_nr text, p_congregation_id integer,
		p_congregation_name text, p_application_date date, p_state integer, p_event_date date,
		p_event_date_fuzzy_end date, p_event_start time, p_event_end time, p_scriptural_passage text,
		p_legitimation text, p_officiant_id integer, p_location_id integer, p_comment text, p_bride_id integer,
		p_bride_marital_status integer, p_groom_id integer, p_groom_marital_status integer,
		p_new_congregation_id integer, p_marriage_is_registered boolean, p_marriage_reg_date date,
		p_marriage_reg_place text, p_marriage_cert_no text, p_marriage_convention_verified boolean, p_book text,
		p_page text) RETURNS integer LANGUAGE sql AS $$
	SELECT save_wedding(NULL, p_doc_nr, p_congregation_id, p_congregation_name, p_application_date, p_state,
		p_event_date, p_event_date_fuzzy_end, p_event_start, p_event_end, p_scriptural_passage, p_legitimation,
		p_officiant_id, p_location_id, p_comment, p_bride_id, p_bride_marital_status, p_groom_id,
		p_groom_marital_status, p_new_congregation_id, p_marriage_is_registered, p_marriage_reg_date,
		p_marriage_reg_place, p_marriage_cert_no, p_marriage_convention_verified, p_book, p_page, NULL);
$$;

CREATE FUNCTION modify_wedding(p_id integer, p_acting_congregation_id integer, p_congregation_id integer,
		p_congregation_name text, p_application_date date, p_state integer, p_event_date date,
		p_event_date_fuzzy_end date, p_event_start time, p_event_end time, p_scriptural_passage text,
		p_legitimation text, p_officiant_id integer, p_location_id integer, p_comment text, p_bride_id integer,
		p_bride_marital_status integer, p_groom_id integer, p_groom_marital_status integer,
		p_new_congregation_id integer, p_marriage_is_registered boolean, p_marriage_reg_date date,
		p_marriage_reg_place text, p_marriage_cert_no text, p_marriage_convention_verified boolean, p_book text,
		p_page text, p_modified_comment text) RETURNS integer LANGUAGE sql AS $$
	SELECT save_wedding(p_id, NULL, p_congregation_id, p_congregation_name, p_application_date, p_state,
		p_event_date, p_event_date_fuzzy_end, p_event_start, p_event_end, p_scriptural_passage, p_legitimation,
		p_officiant_id, p_location_id, p_comment, p_bride_id, p_bride_marital_status, p_groom_id,
		p_groom_marital_status, p_new_congregation_id, p_marriage_is_registered, p_marriage_reg_date,
		p_marriage_reg_place, p_marriage_cert_no, p_marriage_convention_verified, p_book, p_page, p_modified_comment);
$$;

CREATE FUNCTION delete_wedding(p_id integer, p_congregation_id integer) RETURNS void LANGUAGE sql AS $$
	SELECT delete_record('weddings', p_id);
$$;

-- A wedding as a person's record shows it: bride and groom by id, or by names, birth date and code.
-- p_id NULL adds one, with the next document number.
CREATE FUNCTION save_person_wedding(p_id integer, p_congregation_id integer, p_congregation_name text,
		p_state integer, p_event_date date, p_bride_id integer, p_bride_firstname text, p_bride_lastname text,
		p_bride_birthdate date, p_bride_code text, p_groom_id integer, p_groom_firstname text, p_groom_lastname text,
		p_groom_birthdate date, p_groom_code text, p_marriage_is_registered boolean,
		p_marriage_convention_verified boolean) RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	v_id integer := p_id;
BEGIN
	IF v_id IS NULL THEN
		INSERT INTO weddings (doc_nr) VALUES (get_next_wedding_doc_nr(p_congregation_id)) RETURNING id INTO v_id;
	ELSE
		PERFORM keep_history('weddings', v_id);
	END IF;
	UPDATE weddings SET congregation_id = p_congregation_id, congregation_name = p_congregation_name, state = p_state,
	       event_date = p_event_date, bride_firstname = p_bride_firstname, bride_lastname = p_bride_lastname,
	       bride_birthdate = p_bride_birthdate, bride_code = p_bride_code, groom_firstname = p_groom_firstname,
	       groom_lastname = p_groom_lastname, groom_birthdate = p_groom_birthdate, groom_code = p_groom_code,
	       marriage_is_registered = p_marriage_is_registered,
	       marriage_convention_verified = p_marriage_convention_verified, modified_on = clock_timestamp(),
	       modified_by = current_user
	 WHERE id = v_id;
	PERFORM link_person('weddings', v_id, 'bride', p_bride_id);
	PERFORM link_person('weddings', v_id, 'groom', p_groom_id);
	RETURN v_id;
END $$;

CREATE FUNCTION create_person_wedding(p_acting_congregation_id integer, p_congregation_id integer,
		p_congregation_name text, p_state integer, p_event_date date, p_bride_id integer, p_bride_firstname text,
		p_bride_lastname text, p_bride_birthdate date, p_bride_code text, p_groom_id integer, p_groom_firstname text,
		p_groom_lastname text, p_groom_birthdate date, p_groom_code text, p_marriage_is_registered boolean,
		p_marriage_convention_verified boolean) RETURNS integer LANGUAGE sql AS $$
	SELECT save_person_wedding(NULL, p_congregation_id, p_congregation_name, p_state, p_event_date, p_bride_id,
		p_bride_firstname, p_bride_lastname, p_bride_birthdate, p_bride_code, p_groom_id, p_groom_firstname,
		p_groom_lastname, p_groom_birthdate, p_groom_code, p_marriage_is_registered, p_marriage_convention_verified);
$$;

CREATE FUNCTION modify_person_wedding(p_id integer, p_congregation_id integer, p_congregation_name text,
		p_state integer, p_event_date date, p_bride_id integer, p_bride_firstname text, p_bride_lastname text,
		p_bride_birthdate date, p_bride_code text, p_groom_id integer, p_groom_firstname text, p_groom_lastname text,
		p_groom_birthdate date, p_groom_code text, p_marriage_is_registered boolean,
		p_marriage_convention_verified boolean) RETURNS void LANGUAGE sql AS $$
	SELECT save_person_wedding(p_id, p_congregation_id, p_congregation_name, p_state, p_event_date, p_bride_id,
		p_bride_firstname, p_bride_lastname, p_bride_birthdate, p_bride_code, p_groom_id, p_groom_firstname,
		p_groom_lastname, p_groom_birthdate, p_groom_code, p_marriage_is_registered, p_marriage_convention_verified);
$$;

-- Marks the person deleted, with the history keeping that; the person's church records keep the names.
CREATE FUNCTION delete_person(p_id integer, p_congregation_id integer) RETURNS void LANGUAGE sql AS $$
	SELECT delete_record('persons', p_id);
	UPDATE baptisms SET person_id = NULL WHERE person_id = p_id;
	UPDATE confirmations SET person_id = NULL WHERE person_id = p_id;
	UPDATE funerals SET person_id = NULL WHERE person_id = p_id;
	UPDATE weddings SET bride_id = NULL WHERE bride_id = p_id;
	UPDATE weddings SET groom_id = NULL WHERE groom_id = p_id;
$$;

-- Participants of church events of any kind, and godparents of baptisms.

CREATE TABLE participants (
	id serial PRIMARY KEY,
	event_id integer NOT NULL,
	person_id integer REFERENCES persons,
	role_id integer REFERENCES roles,
	congregation_id integer
);

CREATE VIEW v_baptisms_participants AS
	SELECT x.id, x.event_id AS baptism_id, x.person_id, x.role_id, p.firstname AS person_firstname,
	       p.lastname AS person_lastname, p.deathdate AS person_deathdate
	  FROM participants x JOIN baptisms e ON e.id = x.event_id LEFT JOIN persons p ON p.id = x.person_id;
CREATE VIEW v_confirmations_participants AS
	SELECT x.id, x.event_id AS confirmation_id, x.person_id, x.role_id, p.firstname AS person_firstname,
	       p.lastname AS person_lastname, p.deathdate AS person_deathdate
	  FROM participants x JOIN confirmations e ON e.id = x.event_id LEFT JOIN persons p ON p.id = x.person_id;
CREATE VIEW v_weddings_participants AS
	SELECT x.id, x.event_id AS wedding_id, x.person_id, x.role_id, p.firstname AS person_firstname,
	       p.lastname AS person_lastname, p.deathdate AS person_deathdate
	  FROM participants x JOIN weddings e ON e.id = x.event_id LEFT JOIN persons p ON p.id = x.person_id;
CREATE VIEW v_funerals_participants AS
	SELECT x.id, x.event_id AS funeral_id, x.person_id, x.role_id, p.firstname AS person_firstname,
	       p.lastname AS person_lastname, p.deathdate AS person_deathdate
	  FROM participants x JOIN funerals e ON e.id = x.event_id LEFT JOIN persons p ON p.id = x.person_id;

CREATE FUNCTION create_participant(p_event_id integer, p_person_id integer, p_role_id integer, p_congregation_id integer)
		RETURNS integer LANGUAGE sql AS $$
	INSERT INTO participants (event_id, person_id, role_id, congregation_id)
	VALUES (p_event_id, p_person_id, p_role_id, p_congregation_id) RETURNING id;
$$;

CREATE FUNCTION modify_participant(p_id integer, p_event_id integer, p_person_id integer, p_role_id integer,
		p_congregation_id integer) RETURNS void LANGUAGE sql AS $$
	UPDATE participants SET person_id = p_person_id, role_id = p_role_id WHERE id = p_id AND event_id = p_event_id;
$$;

CREATE FUNCTION delete_participant(p_id integer, p_event_id integer) RETURNS void LANGUAGE sql AS $$
	DELETE FROM participants WHERE id = p_id AND event_id = p_event_id;
$$;

CREATE FUNCTION create_baptism_participant(integer, integer, integer, integer) RETURNS integer LANGUAGE sql AS
	'SELECT create_participant($1, $2, $3, $4)';
CREATE FUNCTION create_confirmation_participant(integer, integer, integer, integer) RETURNS integer LANGUAGE sql AS
	'SELECT create_participant($1, $2, $3, $4)';
CREATE FUNCTION create_wedding_participant(integer, integer, integer, integer) RETURNS integer LANGUAGE sql AS
	'SELECT create_participant($1, $2, $3, $4)';
CREATE FUNCTION create_funeral_participant(integer, integer, integer, integer) RETURNS integer LANGUAGE sql AS
	'SELECT create_participant($1, $2, $3, $4)';
CREATE FUNCTION modify_baptism_participant(integer, integer, integer, integer, integer) RETURNS void LANGUAGE sql AS
	'SELECT modify_participant($1, $2, $3, $4, $5)';
CREATE FUNCTION modify_confirmation_participant(integer, integer, integer, integer, integer) RETURNS void LANGUAGE sql AS
	'SELECT modify_participant($1, $2, $3, $4, $5)';
CREATE FUNCTION modify_wedding_participant(integer, integer, integer, integer, integer) RETURNS void LANGUAGE sql AS
	'SELECT modify_participant($1, $2, $3, $4, $5)';
CREATE FUNCTION modify_funeral_participant(integer, integer, integer, integer, integer) RETURNS void LANGUAGE sql AS
	'SELECT modify_participant($1, $2, $3, $4, $5)';
CREATE FUNCTION delete_baptism_participant(integer, integer) RETURNS void LANGUAGE sql AS 'SELECT delete_participant($1, $2)';
CREATE FUNCTION delete_confirmation_participant(integer, integer) RETURNS void LANGUAGE sql AS 'SELECT delete_participant($1, $2)';
CREATE FUNCTION delete_wedding_participant(integer, integer) RETURNS void LANGUAGE sql AS 'SELECT delete_participant($1, $2)';
CREATE FUNCTION delete_funeral_participant(integer, integer) RETURNS void LANGUAGE sql AS 'SELECT delete_participant($1, $2)';

CREATE TABLE baptism_godparents (
	baptism_id integer REFERENCES baptisms,
	person_id integer REFERENCES persons,
	congregation_id integer,
	PRIMARY KEY (baptism_id, person_id)
);

CREATE VIEW v_baptisms_godparents AS
	SELECT p.id, p.firstname, p.lastname, g.baptism_id FROM baptism_godparents g JOIN persons p ON p.id = g.person_id;

CREATE FUNCTION add_baptism_godparent(p_congregation_id integer, p_baptism_id integer, p_person_id integer)
		RETURNS void LANGUAGE sql AS $$
	INSERT INTO baptism_godparents (baptism_id, person_id, congregation_id) VALUES (p_baptism_id, p_person_id, p_congregation_id);
$$;

CREATE FUNCTION remove_baptism_godparent(p_congregation_id integer, p_baptism_id integer, p_person_id integer)
		RETURNS void LANGUAGE sql AS $$
	DELETE FROM baptism_godparents WHERE baptism_id = p_baptism_id AND person_id = p_person_id;
$$;

-- Searches of church events: a NULL criterion does not filter, names are LIKE patterns, the age is
-- the person's at the event.

CREATE FUNCTION doc_nr_between(p_doc_nr text, p_from text, p_to text) RETURNS boolean LANGUAGE sql IMMUTABLE AS $$
	SELECT (p_from IS NULL OR lpad(p_doc_nr, 12, '0') >= lpad(p_from, 12, '0'))
	   AND (p_to IS NULL OR lpad(p_doc_nr, 12, '0') <= lpad(p_to, 12, '0'));
$$;

-- The criteria every church event search has, for the event e of the given record.
CREATE FUNCTION church_event_matches(e church_events, p_doc_from text, p_doc_to text, p_congregation_id integer,
		p_state integer, p_state_except integer, p_event_date_start date, p_event_date_end date, p_app_date_start date,
		p_app_date_end date, p_event_time_start time, p_event_time_end time, p_place integer,
		p_participant_firstname text, p_participant_lastname text) RETURNS boolean LANGUAGE sql STABLE AS $$
	SELECT doc_nr_between(e.doc_nr, p_doc_from, p_doc_to)
	   AND (p_congregation_id IS NULL OR e.congregation_id = p_congregation_id)
	   AND (p_state IS NULL OR e.state = p_state) AND (p_state_except IS NULL OR e.state IS DISTINCT FROM p_state_except)
	   AND (p_event_date_start IS NULL OR e.event_date >= p_event_date_start)
	   AND (p_event_date_end IS NULL OR e.event_date <= p_event_date_end)
	   AND (p_app_date_start IS NULL OR e.application_date >= p_app_date_start)
	   AND (p_app_date_end IS NULL OR e.application_date <= p_app_date_end)
	   AND (p_event_time_start IS NULL OR e.event_start >= p_event_time_start)
	   AND (p_event_time_end IS NULL OR e.event_start <= p_event_time_end)
	   AND (p_place IS NULL OR e.location_id = p_place)
	   AND (p_participant_firstname IS NULL AND p_participant_lastname IS NULL OR EXISTS (
	        SELECT FROM participants x JOIN persons p ON p.id = x.person_id
	         WHERE x.event_id = e.id AND (p_participant_firstname IS NULL OR p.firstname ILIKE p_participant_firstname)
	           AND (p_participant_lastname IS NULL OR p.lastname ILIKE p_participant_lastname)));
$$;

CREATE TYPE person_event_result AS (id integer, doc_nr text, congregation_name text, state integer, event_date date,
	person_id integer, person_firstname text, person_lastname text, person_birthdate date);

-- Baptisms, confirmations and funerals: the table names the kind.
CREATE FUNCTION search_person_events(p_table text, p_doc_from text, p_doc_to text, p_congregation_id integer,
		p_state integer, p_state_except integer, p_event_date_start date, p_event_date_end date, p_app_date_start date,
		p_app_date_end date, p_event_time_start time, p_event_time_end time, p_place integer, p_lastname text,
		p_firstname text, p_birthdate date, p_age_from integer, p_age_to integer, p_sex integer,
		p_participant_firstname text, p_participant_lastname text)
		RETURNS SETOF person_event_result LANGUAGE plpgsql STABLE AS $$
BEGIN
	RETURN QUERY EXECUTE format(
		'SELECT e.id, e.doc_nr, e.congregation_name, e.state, e.event_date, e.person_id, e.person_firstname,'
		'       e.person_lastname, e.person_birthdate'
		'  FROM %I e LEFT JOIN persons p ON p.id = e.person_id'
		' WHERE NOT e.deleted AND my_permission(e.congregation_id) IS NOT NULL'
		'   AND church_event_matches(e, $1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $19, $20)'
		'   AND ($13 IS NULL OR e.person_lastname ILIKE $13) AND ($14 IS NULL OR e.person_firstname ILIKE $14)'
		'   AND ($15 IS NULL OR e.person_birthdate = $15)'
		'   AND ($16 IS NULL OR date_part(''year'', age(e.event_date, e.person_birthdate)) >= $16)'
		'   AND ($17 IS NULL OR date_part(''year'', age(e.event_date, e.person_birthdate)) <= $17)'
		'   AND ($18 IS NULL OR p.sex = $18)'
		' ORDER BY e.event_date, e.id', p_table)
	USING p_doc_from, p_doc_to, p_congregation_id, p_state, p_state_except, p_event_date_start, p_event_date_end,
	      p_app_date_start, p_app_date_end, p_event_time_start, p_event_time_end, p_place, p_lastname, p_firstname,
	      p_birthdate, p_age_from, p_age_to, p_sex, p_participant_firstname, p_participant_lastname;
END $$;

CREATE FUNCTION f_search_baptism(p_doc_from text, p_doc_to text, p_congregation_id integer, p_state integer,
		p_state_except integer, p_event_date_start date, p_event_date_end date, p_app_date_start date,
		p_app_date_end date, p_event_time_start time, p_event_time_end time, p_place integer, p_lastname text,
		p_firstname text, p_birthdate date, p_age_from integer, p_age_to integer, p_sex integer,
		p_participant_firstname text, p_participant_lastname text) RETURNS SETOF person_event_result
		LANGUAGE sql STABLE AS $$
	SELECT * FROM search_person_events('baptisms', p_doc_from, p_doc_to, p_congregation_id, p_state, p_state_except,
		p_event_date_start, p_event_date_end, p_app_date_start, p_app_date_end, p_event_time_start, p_event_time_end,
		p_place, p_lastname, p_firstname, p_birthdate, p_age_from, p_age_to, p_sex, p_participant_firstname,
		p_participant_lastname);
$$;

CREATE FUNCTION f_search_confirmation(p_doc_from text, p_doc_to text, p_congregation_id integer, p_state integer,
		p_state_except integer, p_event_date_start date, p_event_date_end date, p_app_date_start date,
		p_app_date_end date, p_event_time_start time, p_event_time_end time, p_place integer, p_lastname text,
		p_firstname text, p_birthdate date, p_age_from integer, p_age_to integer, p_sex integer,
		p_participant_firstname text, p_participant_lastname text) RETURNS SETOF person_event_result
		LANGUAGE sql STABLE AS $$
	SELECT * FROM search_person_events('confirmations', p_doc_from, p_doc_to, p_congregation_id, p_state, p_state_except,
		p_event_date_start, p_event_date_end, p_app_date_start, p_app_date_end, p_event_time_start, p_event_time_end,
		p_place, p_lastname, p_firstname, p_birthdate, p_age_from, p_age_to, p_sex, p_participant_firstname,
		p_participant_lastname);
$$;

CREATE FUNCTION f_search_funeral(p_doc_from text, p_doc_to text, p_congregation_id integer, p_state integer,
		p_state_except integer, p_event_date_start date, p_event_date_end date, p_app_date_start date,
		p_app_date_end date, p_event_time_start time, p_event_time_end time, p_place integer, p_lastname text,
		p_firstname text, p_birthdate date, p_age_from integer, p_age_to integer, p_sex integer,
		p_participant_firstname text, p_participant_lastname text) RETURNS SETOF person_event_result
		LANGUAGE sql STABLE AS $$
	SELECT * FROM search_person_events('funerals', p_doc_from, p_doc_to, p_congregation_id, p_state, p_state_except,
		p_event_date_start, p_event_date_end, p_app_date_start, p_app_date_end, p_event_time_start, p_event_time_end,
		p_place, p_lastname, p_firstname, p_birthdate, p_age_from, p_age_to, p_sex, p_participant_firstname,
		p_participant_lastname);
$$;

CREATE FUNCTION f_search_wedding(p_doc_from text, p_doc_to text, p_congregation_id integer, p_state integer,
		p_state_except integer, p_event_date_start date, p_event_date_end date, p_app_date_start date,
		p_app_date_end date, p_event_time_start time, p_event_time_end time, p_place integer, p_bride_lastname text,
		p_bride_firstname text, p_bride_birthdate date, p_groom_lastname text, p_groom_firstname text,
		p_groom_birthdate date, p_participant_firstname text, p_participant_lastname text) RETURNS SETOF weddings
		LANGUAGE sql STABLE AS $$
	SELECT * FROM weddings e
	 WHERE NOT e.deleted AND my_permission(e.congregation_id) IS NOT NULL
	   AND church_event_matches(e, p_doc_from, p_doc_to, p_congregation_id, p_state, p_state_except,
	       p_event_date_start, p_event_date_end, p_app_date_start, p_app_date_end, p_event_time_start, p_event_time_end,
	       p_place, p_participant_firstname, p_participant_lastname)
	   AND (p_bride_lastname IS NULL OR e.bride_lastname ILIKE p_bride_lastname)
	   AND (p_bride_firstname IS NULL OR e.bride_firstname ILIKE p_bride_firstname)
	   AND (p_bride_birthdate IS NULL OR e.bride_birthdate = p_bride_birthdate)
	   AND (p_groom_lastname IS NULL OR e.groom_lastname ILIKE p_groom_lastname)
	   AND (p_groom_firstname IS NULL OR e.groom_firstname ILIKE p_groom_firstname)
	   AND (p_groom_birthdate IS NULL OR e.groom_birthdate = p_groom_birthdate)
	 ORDER BY e.event_date, e.id;
$$;

-- A person's church events: type 1 baptism, 2 confirmation, 3 wedding, 4 funeral.
CREATE VIEW v_all_events AS
	SELECT id, state, 1 AS type, event_date, event_date_fuzzy_end, person_id FROM v_my_baptisms
	UNION ALL
	SELECT id, state, 2, event_date, event_date_fuzzy_end, person_id FROM v_my_confirmations
	UNION ALL
	SELECT id, state, 3, event_date, event_date_fuzzy_end, bride_id FROM v_my_weddings
	UNION ALL
	SELECT id, state, 3, event_date, event_date_fuzzy_end, groom_id FROM v_my_weddings
	UNION ALL
	SELECT id, state, 4, event_date, event_date_fuzzy_end, person_id FROM v_my_funerals;

-- A person's dated history: the church events, where they took place, and the memberships of
-- congregations, with their start and end.
CREATE VIEW v_all_person_history AS
	SELECT e.person_id, CASE e.type WHEN 1 THEN 'baptism' WHEN 2 THEN 'confirmation' WHEN 3 THEN 'wedding'
	       ELSE 'funeral' END AS event_type, 'event' AS time_type, e.event_date,
	       coalesce(c.congregation_name, g.name) AS target_name
	  FROM v_all_events e JOIN church_events c ON c.id = e.id LEFT JOIN congregations g ON g.id = c.congregation_id
	UNION ALL
	SELECT m.person_id, 'membership', 'start', m.joined, c.name
	  FROM person_congregations m JOIN congregations c ON c.id = m.congregation_id
	UNION ALL
	SELECT m.person_id, 'membership', 'end', m.left_on, c.name
	  FROM person_congregations m JOIN congregations c ON c.id = m.congregation_id
	 WHERE m.left_on IS NOT NULL
	 ORDER BY 4;

-- Donations: from a person (donation_from 1), a group (2) or no one named (0); the record keeps
-- the person's names as they were.

CREATE TABLE donations (
	id serial PRIMARY KEY,
	congregation_id integer REFERENCES congregations,
	doc_nr text,
	type_id integer REFERENCES donation_types,
	intended_use_id integer REFERENCES donation_intended_uses,
	donation_from integer,
	person_id integer REFERENCES persons,
	person_firstname text,
	person_lastname text,
	person_birthdate date,
	person_code text,
	group_id integer REFERENCES groups ON DELETE SET NULL,
	group_name text,
	donation_date date,
	donation_object text,
	amount numeric(12, 2),
	is_approx_amount boolean,
	is_tax_returned boolean,
	payment_method integer REFERENCES bank_accounts,
	comment text,
	book text,
	page text,
	deleted boolean NOT NULL DEFAULT false,
	modified_comment text,
	modified_on timestamp NOT NULL DEFAULT clock_timestamp(),
	modified_by text NOT NULL DEFAULT current_user
);

CREATE TABLE donations_history (LIKE donations);
ALTER TABLE donations_history RENAME id TO donation_id;
ALTER TABLE donations_history ADD id serial PRIMARY KEY;

CREATE VIEW v_my_donations AS SELECT * FROM donations WHERE NOT deleted AND my_permission(congregation_id) IS NOT NULL;

CREATE VIEW v_my_donations_history AS
	SELECT h.*, t.is_mbs_donation
	  FROM donations_history h LEFT JOIN donation_types t ON t.id = h.type_id
	 WHERE my_permission(h.congregation_id) IS NOT NULL
	 ORDER BY h.id;

CREATE VIEW v_donations_and_types AS
	SELECT d.*, t.name AS type_name, t.is_mbs_donation FROM v_my_donations d LEFT JOIN donation_types t ON t.id = d.type_id;

-- Last year's donations of each person to each congregation, summed for the tax board's INF4 report.
CREATE VIEW v_inf4_donations AS
	SELECT p.firstname AS person_firstname, p.lastname AS person_lastname, p.code AS person_code,
	       sum(d.amount) AS amount, d.congregation_id, 1 AS donation_from,
	       bool_and(coalesce(d.is_tax_returned, false)) AS is_tax_returned
	  FROM v_my_donations d JOIN persons p ON p.id = d.person_id
	 WHERE d.donation_from = 1 AND date_part('year', d.donation_date) = date_part('year', current_date) - 1
	 GROUP BY p.id, d.congregation_id;

CREATE FUNCTION get_next_donation_doc_nr(p_congregation_id integer) RETURNS text LANGUAGE sql STABLE AS $$
	SELECT next_doc_nr('donations', p_congregation_id);
$$;

-- p_id NULL adds a donation; a change keeps the earlier state in the history.
CREATE FUNCTION save_donation(p_id integer, p_doc_nr text, p_congregation_id integer, p_type_id integer,
		p_intended_use_id integer, p_donation_from integer, p_person_id integer, p_group_id integer, p_group_name text,
		p_donation_date date, p_donation_object text, p_amount double precision, p_is_approx_amount boolean,
		p_is_tax_returned boolean, p_payment_method integer, p_comment text, p_book text, p_page text,
		p_modified_comment text) RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	v_id integer := p_id;
BEGIN
	IF v_id IS NULL THEN
		INSERT INTO donations (doc_nr) VALUES (p_doc_nr) RETURNING id INTO v_id;
	ELSE
		PERFORM keep_history('donations', v_id);
	END IF;
	UPDATE donations SET congregation_id = p_congregation_id, type_id = p_type_id, intended_use_id = p_intended_use_id,
	       donation_from = p_donation_from, group_id = p_group_id, group_name = p_group_name,
	       donation_date = p_donation_date, donation_object = p_donation_object, amount = p_amount,
	       is_approx_amount = p_is_approx_amount, is_tax_returned = p_is_tax_returned, payment_method = p_payment_method,
	       comment = p_comment, book = p_book, page = p_page, modified_comment = p_modified_comment,
	       modified_on = clock_timestamp(), modified_by = current_user
	 WHERE id = v_id;
	PERFORM link_person('donations', v_id, 'person', p_person_id);
	RETURN v_id;
END $$;

CREATE FUNCTION create_donation(p_congregation_id integer, p_doc_nr text, p_type_id integer, p_intended_use_id integer,
		p_donation_from integer, p_person_id integer, p_group_id integer, p_group_name text, p_donation_date date,
		p_donation_object text, p_amount double precision, p_is_approx_amount boolean, p_is_tax_returned boolean,
		p_payment_method integer, p_comment text, p_book text, p_page text) RETURNS integer LANGUAGE sql AS $$
	SELECT save_donation(NULL, p_doc_nr, p_congregation_id, p_type_id, p_intended_use_id, p_donation_from, p_person_id,
		p_group_id, p_group_name, p_donation_date, p_donation_object, p_amount, p_is_approx_amount, p_is_tax_returned,
		p_payment_method, p_comment, p_book, p_page, NULL);
$$;

CREATE FUNCTION modify_donation(p_id integer, p_congregation_id integer, p_type_id integer, p_intended_use_id integer,
		p_donation_from integer, p_person_id integer, p_group_id integer, p_group_name text, p_donation_date date,
		p_donation_object text, p_amount double precision, p_is_approx_amount boolean, p_is_tax_returned boolean,
		p_payment_method integer, p_comment text, p_book text, p_page text, p_modified_comment text)
		RETURNS integer LANGUAGE sql AS $$
	SELECT save_donation(p_id, NULL, p_congregation_id, p_type_id, p_intended_use_id, p_donation_from, p_person_id,
		p_group_id, p_group_name, p_donation_date, p_donation_object, p_amount, p_is_approx_amount, p_is_tax_returned,
		p_payment_method, p_comment, p_book, p_page, p_modified_comment);
$$;

CREATE FUNCTION delete_donation(p_id integer) RETURNS void LANGUAGE sql AS $$
	SELECT delete_record('donations', p_id);
$$;

-- The donation search's criteria (c_*), NULL not filtering, on a donation's fields. The amount limits
-- come as real, as the DAOs bind them, and the amount is compared as real, so a limit equal to it matches.
CREATE FUNCTION donation_matches(p_donation_from integer, p_lastname text, p_firstname text, p_group_id integer,
		p_date date, p_congregation_id integer, p_amount numeric, c_donation_from integer, c_lastname text,
		c_firstname text, c_group_id integer, c_date_from date, c_date_to date, c_congregation_id integer,
		c_amount_from real, c_amount_to real) RETURNS boolean LANGUAGE sql IMMUTABLE AS $$
	SELECT (c_donation_from IS NULL OR p_donation_from = c_donation_from)
	   AND (c_lastname IS NULL OR p_lastname ILIKE c_lastname) AND (c_firstname IS NULL OR p_firstname ILIKE c_firstname)
	   AND (c_group_id IS NULL OR p_group_id = c_group_id) AND (c_date_from IS NULL OR p_date >= c_date_from)
	   AND (c_date_to IS NULL OR p_date <= c_date_to) AND (c_congregation_id IS NULL OR p_congregation_id = c_congregation_id)
	   AND (c_amount_from IS NULL OR p_amount::real >= c_amount_from) AND (c_amount_to IS NULL OR p_amount::real <= c_amount_to);
$$;

CREATE FUNCTION f_search_donation(c_donation_from integer, c_lastname text, c_firstname text, c_group_id integer,
		c_date_from date, c_date_to date, c_congregation_id integer, c_amount_from real,
		c_amount_to real) RETURNS SETOF donations LANGUAGE sql STABLE AS $$
	SELECT * FROM v_my_donations d
	 WHERE donation_matches(d.donation_from, d.person_lastname, d.person_firstname, d.group_id, d.donation_date,
	       d.congregation_id, d.amount, c_donation_from, c_lastname, c_firstname, c_group_id, c_date_from, c_date_to,
	       c_congregation_id, c_amount_from, c_amount_to)
	 ORDER BY d.donation_date, d.id;
$$;

-- The donations as their earlier states, kept in the history, were during the period: a state
-- lasts from its modified_on until the next state's.
CREATE FUNCTION f_search_donation_history(c_donation_from integer, c_lastname text, c_firstname text,
		c_group_id integer, c_date_from date, c_date_to date, c_congregation_id integer, c_amount_from real,
		c_amount_to real, c_history_from date, c_history_to date)
		RETURNS TABLE (id integer, doc_nr text, donation_date date, amount numeric, donation_from integer,
		               person_firstname text, person_lastname text, group_name text, congregation_id integer)
		LANGUAGE sql STABLE AS $$
	SELECT h.donation_id, h.doc_nr, h.donation_date, h.amount, h.donation_from, h.person_firstname, h.person_lastname,
	       h.group_name, h.congregation_id
	  FROM v_my_donations_history h
	 WHERE (c_history_to IS NULL OR h.modified_on < c_history_to + 1)
	   AND (c_history_from IS NULL OR coalesce(
	        (SELECT min(n.modified_on) FROM donations_history n WHERE n.donation_id = h.donation_id AND n.id > h.id),
	        (SELECT d.modified_on FROM donations d WHERE d.id = h.donation_id)) >= c_history_from)
	   AND donation_matches(h.donation_from, h.person_lastname, h.person_firstname, h.group_id, h.donation_date,
	       h.congregation_id, h.amount, c_donation_from, c_lastname, c_firstname, c_group_id, c_date_from, c_date_to,
	       c_congregation_id, c_amount_from, c_amount_to)
	 ORDER BY h.donation_date, h.id;
$$;

-- Whether each person gave an MBS donation last year and this year, for the person search.
CREATE FUNCTION update_fully_qualified() RETURNS void LANGUAGE sql AS $$
	UPDATE persons p
	   SET full_member_last_year = EXISTS (SELECT FROM donations d JOIN donation_types t ON t.id = d.type_id
	        WHERE d.person_id = p.id AND NOT d.deleted AND t.is_mbs_donation
	          AND date_part('year', d.donation_date) = date_part('year', current_date) - 1),
	       full_member_this_year = EXISTS (SELECT FROM donations d JOIN donation_types t ON t.id = d.type_id
	        WHERE d.person_id = p.id AND NOT d.deleted AND t.is_mbs_donation
	          AND date_part('year', d.donation_date) = date_part('year', current_date));
$$;

-- Grants: the group role of the application users may use every table, view and sequence.

GRANT USAGE ON SCHEMA public TO koguja_users;
GRANT SELECT, INSERT, UPDATE, DELETE ON ALL TABLES IN SCHEMA public TO koguja_users;
GRANT USAGE, SELECT ON ALL SEQUENCES IN SCHEMA public TO koguja_users;
