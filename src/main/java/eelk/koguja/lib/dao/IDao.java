package eelk.koguja.lib.dao;

import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

/**
 * Data access object of records T, searched with expressions E that give results R.
 */
public interface IDao<T, E, R> {

	void setDataSource(DataSource ds);

	int create(T object) throws SQLException;

	/**
	 * get and delete declare ObjectNotFound for an id with no record.
	 */
	T get(int objectID) throws SQLException, ObjectNotFound;

	void modify(T object) throws SQLException;

	void delete(int objectID) throws SQLException, ObjectNotFound;

	List<R> search(E expression) throws SQLException;
}
