package lt.galterio.questionsandsolutions;

/**
 * One category of the menu, as DataBaseHelper stores it. toString gives the name, which lists
 * show and searches send.
 */
public class CategoryItem {
	private int id;
	private String name;
	private int position;
	private int parentId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	@Override
	public String toString() {
		return name;
	}
}
