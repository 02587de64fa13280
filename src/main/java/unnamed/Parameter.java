/*
 * Named value with an optional category, tagged by kind: 2 for a String, 1 for an Integer, and 0
 * for any other value, including null.
 */
package unnamed;

class Parameter {
	
	String name;
	Object value;	
	int valueType;
	String category;
	
	Parameter(String name, Object value) {
		this(name, value, null);		
	}
	
	Parameter(String name, Object value, String category) {
		this.name = name;
		if (value instanceof String)
			valueType = 2;
		else if (value instanceof Integer)
			valueType = 1;
		this.value = value;		
		this.category = category;
	}
}
