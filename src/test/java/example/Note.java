/*
 * The library example's entity: a note with an id and a title, in table NOTE.
 */
package example;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Note {

	@Id
	private long id;

	private String title;

	public Note() {
	}

	public Note(long id, String title) {
		this.id = id;
		this.title = title;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
