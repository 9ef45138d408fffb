package es.braretro.vec.empresas.model;

import java.util.Objects;

/**
 * One row of the contacts history: what was used (a contact, a raw number or a group, by type),
 * and how often. Equal when id, rawId, name and type are equal, the keys of its row.
 */
public class HistoryEntry
{
	private String id;
	private String rawId;
	private String name;
	private String data;
	private long counter;
	private int type;

	public HistoryEntry(String id, String rawId, String name, String data, long counter, int type)
	{
		this.id = id;
		this.rawId = rawId;
		this.name = name;
		this.data = data;
		this.counter = counter;
		this.type = type;
	}

	public String getId() { return this.id; }
	public String getRawId() { return this.rawId; }
	public String getName() { return this.name; }
	public String getData() { return this.data; }
	public int getType() { return this.type; }

	public long getCounter() { return this.counter; }
	public void setCounter(long counter) { this.counter = counter; }

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HistoryEntry))
			return false;
		HistoryEntry h = (HistoryEntry)obj;
		return Objects.equals(id, h.id) && Objects.equals(rawId, h.rawId) && Objects.equals(name, h.name) && type == h.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, rawId, name, type);
	}
}
