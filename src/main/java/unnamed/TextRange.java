package unnamed;

public final class TextRange {

	public final int from;
	
	public final int to;
	
	public final int fromStart;
	
	public final int toEnd;

	public final boolean repeated;

	/**
	 * Both from and to are set to Integer.MIN_VALUE, which marks a range that only holds a
	 * position.
	 */
	public static TextRange forPosition(int n) {
		return new TextRange(Integer.MIN_VALUE, Integer.MIN_VALUE, n, n, false); 
	}	

	public TextRange(int from, int to, int toEnd, boolean repeated) {
		this(from, to, toEnd, toEnd, repeated);
	}

	public TextRange(int from, int to, int fromStart, int toEnd, boolean repeated) {
		this.from = from;
		this.to   = to;
		this.fromStart = fromStart;  
		this.toEnd    = toEnd;  
		this.repeated = repeated;			
		// The timestamp is taken but never kept.
		@SuppressWarnings("unused")
		long created  = System.currentTimeMillis();
	}
	
	public final String describe() {
		return "(" + from + " -> " + to + ": " + fromStart + " -> " + toEnd + ": " +
				(repeated ? "repeated" : "single") + ")";
	}

	/**
	 * Returns 0 to 9 when to holds a digit char, and -1 otherwise.
	 */
	public final int getDigitValue() {
		boolean safeNumber = to >= '0' && to <= '9';
		return safeNumber ? to - '0' : -1;
	}
	public final boolean equals (final Object obj){
		return super.equals(obj);
	}
	public final int hashCode() {
		return super.hashCode();
	}
	public final char getToChar() {
		return (char)to;
	}
	public final String toString() {
		return super.toString();
	}

}
