/*
 * Immutable record of a key event: game action, key code, two action numbers and whether the key
 * repeated. describe renders all five as text. equals, hashCode and toString defer to Object, so
 * two instances are equal only when they are the same object.
 */
package unnamed;

public final class TextRange {

	public final int gameAction;
	
	public final int keyCode;
	
	/**
	 * The four-argument constructor and forAction set it equal to action.
	 */
	public final int fromStart;
	
	public final int action;

	public final boolean repeated;

	/**
	 * Both gameAction and keyCode are set to Integer.MIN_VALUE, which marks an event that only holds
	 * an action.
	 */
	public static TextRange forAction(int n) {
		return new TextRange(Integer.MIN_VALUE, Integer.MIN_VALUE, n, n, false); 
	}	

	public TextRange(int gameAction, int keyCode, int action, boolean repeated) {
		this(gameAction, keyCode, action, action, repeated);
	}

	public TextRange(int gameAction, int keyCode, int fromStart, int action, boolean repeated) {
		this.gameAction = gameAction;
		this.keyCode   = keyCode;
		this.fromStart = fromStart;  
		this.action    = action;  
		this.repeated = repeated;			
	}
	
	public final String describe() {
		return "(" + gameAction + " -> " + keyCode + ": " + fromStart + " -> " + action + ": " +
				(repeated ? "repeated" : "single") + ")";
	}

	/**
	 * Returns 0 to 9 when keyCode holds a digit char, and -1 otherwise.
	 */
	public final int getDigitValue() {
		boolean safeNumber = keyCode >= '0' && keyCode <= '9';
		return safeNumber ? keyCode - '0' : -1;
	}
	public final boolean equals (final Object obj){
		// Identity comparison: equal field values do not make two instances equal.
		return super.equals(obj);
	}
	public final int hashCode() {
		return super.hashCode();
	}
	public final char getKeyChar() {
		return (char)keyCode;
	}
	public final String toString() {
		return super.toString();
	}

}
