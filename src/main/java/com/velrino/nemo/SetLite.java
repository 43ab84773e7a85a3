/*
 * Parses and prints a parenthesised text format of nodes, each with a name and a list of attribute
 * and child pairs, such as (a :b (c)). parse runs the recursive state machine in Parser over ASCII
 * bytes. Names and attributes are kept as slices of the input buffer, so that buffer must stay
 * unchanged while the tree is used. getChildren and getSet look children up by attribute text, and
 * toString writes the tree back with indentation. The static e and d pair turns raw bytes into
 * reversed lowercase hex and back, XOR-ing each byte with KEY when the flag is set; asBinary
 * applies d to a node's name.
 */
package com.velrino.nemo;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class SetLite {
	static class Exception extends java.lang.Exception {
		Exception(String s, Throwable t) {
			super(s, t);
		}

		Exception(String s) {
			this(s, null);
		}

		Exception(Throwable t) {
			this(null, t);
		}
	};

	/**
	 * The root parser has depth 0, so nodes down to depth 16 parse and a deeper one throws.
	 */
	private static final int SETLITE_MAX_DEPTH = 16;
	private static final byte[] nibbleToHex = new byte[] {
		'0', '1', '2', '3',
		'4', '5', '6', '7',
		'8', '9', 'a', 'b',
		'c', 'd', 'e', 'f'
	};

	/*
	 * Key XOR'ed into the data by e() and d() when the
	 * obfuscated flag is set.
	 */
	private static final byte [] KEY = new byte [] {
		'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C',
		'E', 'H', 'O', 'L', 'D', 'E', 'R'
	};

	private static void reverse(byte[] b) {
		int i = 0;
		int j = b.length - 1;

		while (i < j) {
			byte tmp = b[i];
			b[i] = b[j];
			b[j] = tmp;
			i++;
			j--;
		}
	}

	private static byte[] bytesToHex(byte[] b) {
		byte[] hex = new byte[b.length * 2];
		for (int i = 0; i < b.length; i++) {
			// Shifting and then masking drops sign extension: byte -85 shifted right by 4 is -6,
			// and masking with 0xf gives 10, which maps to 'a'.
			hex[i * 2] = nibbleToHex[(b[i] >> 4) & 0xf];
			hex[i * 2 + 1] = nibbleToHex[b[i] & 0xf];
		}

		return hex;
	}

	/**
	 * Only lowercase a-f is accepted, matching what bytesToHex writes; an uppercase digit throws.
	 */
	private static byte hexDigitToByte(byte hexDigit) throws Exception {
		if ((hexDigit >= '0') && (hexDigit <= '9'))
			return (byte)(hexDigit - '0');
		else if ((hexDigit >= 'a') && (hexDigit <= 'f'))
			return (byte)(hexDigit + 10 - 'a');

		else throw new Exception("bad hex digit (" + hexDigit + ")");
	}

	private static byte[] hexToBytes(byte[] hexVal,
	    int hexOffset, int hexLen) throws Exception {
		// An odd hexLen ignores the final digit: hexLen 5 gives 2 bytes.
		byte[] bytes = new byte[hexLen / 2];

		try {
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte)((hexDigitToByte(hexVal[i * 2 + hexOffset]) * 16) +
				    hexDigitToByte(hexVal[i * 2 + hexOffset + 1]));
			}
		} catch (Exception e) {
			// Partly decoded output is zeroed before the error is passed on.
			Arrays.fill(bytes, (byte)0);
			throw e;
		}

		return bytes;
	}

	/*
	 * Obfuscate or deobfuscate one byte of data by XOR'ing it with a byte
	 * from a specific offset into the KEY array, then replacing any zero
	 * result with -1 (and treating an incoming -1 as zero).
	 */
	private static byte obfuscateByte(int i, byte b) {
		// The result is never 0. For a key byte k, an input equal to k XORs to 0 and comes out as
		// -1; feeding that -1 back becomes 0, which XORs to k again.
		if (b == -1)
			b = 0;

		// i is the position in unreversed order in both e and d.
		b ^= KEY[i % KEY.length];

		return (b != 0) ? b : -1;
	}

	/**
	 * Works on a copy, so the caller's array is left as it was. XOR is applied before the
	 * reversal, so it uses each byte's original position, and the copy is zeroed once the hex
	 * exists. Without XOR, {1,2} reverses to {2,1} and gives "0201".
	 */
	static byte[] e(byte[] bytes, boolean obfuscated) {
		byte[] mangled = new byte[bytes.length];
		System.arraycopy(bytes, 0, mangled, 0, bytes.length);

		if (obfuscated) {
			for (int i = 0; i < bytes.length; i++)
				mangled[i] = obfuscateByte(i, mangled[i]);
		}
		reverse(mangled);
		byte[] hexBytes = bytesToHex(mangled);
		Arrays.fill(mangled, (byte)0);

		return hexBytes;
	}

	/**
	 * Undoes e step by step in reverse order: hex to bytes, reverse, then XOR, so position i lines
	 * up with the i used in e.
	 */
	static byte[] d(byte[] hex, int hexOffset,
	    int hexLen, boolean obfuscated) throws Exception {
		byte[] bytes = hexToBytes(hex, hexOffset, hexLen);
		reverse(bytes);

		if (obfuscated) {
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = obfuscateByte(i, bytes[i]);
		}
		return bytes;
	}

	public enum State {
		LEADING_SPACE,
		OPEN_PAREN,
		POSSIBLE_QUOTE,
		QUOTED_NAME,
		UNQUOTED_NAME,
		MIDDLE_SPACE,
		ATTR_OR_CLOSE,
		ATTRIBUTE,
		CHILD,
		DONE
	}

	/**
	 * A view of a slice of a shared buffer; nothing is copied, and toString decodes with the
	 * platform default charset.
	 */
	private static class Bytes {
		private final byte[] buf;
		private final int offset;
		private final int len;

		Bytes(byte[] buf, int offset, int len) {
			this.buf = buf;
			this.offset = offset;
			this.len = len;
		}

		public String toString() {
			return new String(buf, offset, len);
		}
	}

	public static class AttrValuePair {
		private final Bytes attr;
		private final SetLite value;

		private AttrValuePair(Bytes attr, SetLite val) {
			this.attr = attr;
			this.value = val;
		}

		/**
		 * A null pattern matches every attribute, which is how getChildren(null) lists all
		 * children; otherwise the text must match exactly.
		 */
		private boolean matchAttr(String matchStr) {
			if (matchStr == null)
				return true;
			return (attr.toString().compareTo(matchStr) == 0);
		}

		public String getAttr() {
			return attr.toString();
		}

		public SetLite getValue() {
			return value;
		}

		public String toString() {
			return getAttr() + " \"" + value.asString() + '\"';
		}
	}

	private Bytes name;

	private List<AttrValuePair> children;

	private static class Parser {
		/**
		 * Starts with no name and a fresh child list; each nested Parser fills its own result, and
		 * the CHILD state links it in.
		 */
		private SetLite result = new SetLite(null);
		/**
		 * Index just past this node's closing paren, which the parent parser reads to resume.
		 */
		private int offset;

		private Parser(byte buf[], int offset, int depth) throws Exception
		{
			if (depth > SETLITE_MAX_DEPTH)
			    throw new Exception("exceeded max depth");

			State state = State.LEADING_SPACE;
			int prevOffset = 0;
			Bytes attr = null;

			while ((offset < buf.length) && (state != State.DONE))
			{
				if (buf[offset] < 0)
				{
					throw new Exception(
						"non ASCII character in set (" + buf[offset] + ")");
				}
				char c = (char)buf[offset];
				// When keepByte is false the current byte is not consumed and the new state sees
				// it again; this is how LEADING_SPACE hands the first non-space byte to
				// OPEN_PAREN.
				boolean keepByte = true;

				switch (state)
				{
				case LEADING_SPACE:
					if (!isSpace(c))
					{
						state = State.OPEN_PAREN;
						keepByte = false;
					}
				break;

				case OPEN_PAREN:
					if (c != '(')
						throw new Exception("expected open paren");

					state = State.POSSIBLE_QUOTE;
				break;

				case POSSIBLE_QUOTE:
					if (c == '"')
					{
						state = State.QUOTED_NAME;
						// A quoted name starts after the quote and may hold spaces and parens;
						// only the next quote ends it.
						prevOffset = offset + 1;
					}
					else
					{
						state = State.UNQUOTED_NAME;
						keepByte = false;
						prevOffset = offset;
					}
				break;

				case QUOTED_NAME:
					if (c == '"')
					{
						result.name =
							new Bytes(buf, prevOffset, offset - prevOffset);
						state = State.MIDDLE_SPACE;
					}
				break;

				case UNQUOTED_NAME:
					// An unquoted name ends at a space or ')', and ATTR_OR_CLOSE re-reads that ')'
					// to finish the node, so "(c)" gives the name "c".
					if ((c == ')') || isSpace(c))
					{
						result.name =
							new Bytes(buf, prevOffset, offset - prevOffset);
						state = State.MIDDLE_SPACE;
						keepByte = false;
					}
				break;

				case MIDDLE_SPACE:
					if (!isSpace(c))
					{
						state = State.ATTR_OR_CLOSE;
						keepByte = false;
					}
				break;

				case ATTR_OR_CLOSE:
					if (c == ':')
					{
						state = State.ATTRIBUTE;
						// The attribute text keeps its leading colon, so lookups must use ":d",
						// not "d".
						prevOffset = offset;
					}
					else if (c == ')')
					{
						state = State.DONE;
					}
					else
					{
						throw new Exception("expected close paren");
					}
				break;

				case ATTRIBUTE:
					// The attribute ends at a space or '(' without consuming it; CHILD starts a
					// nested parser at that byte, whose LEADING_SPACE skips any spaces.
					if ((c == '(') || isSpace(c))
					{
						attr = new Bytes(buf,
							prevOffset, offset - prevOffset);
						keepByte = false;
						state = State.CHILD;
					}
				break;

				case CHILD:
					Parser parser = new Parser(buf, offset, depth + 1);
					// Resumes after the child's closing paren; MIDDLE_SPACE next allows further
					// attributes or this node's ')'.
					offset = parser.offset;
					result.children.add(
					new AttrValuePair(attr, parser.result));
					keepByte = false;
					state = State.MIDDLE_SPACE;
				break;

				default:
					throw new Exception("unexpected state");
				}

				if (keepByte)
					offset++;
			}

			// Running out of input before the closing paren fails and names the state reached.
			if (state != State.DONE)
			    throw new Exception("failed to parse set (" + state + ")");

			this.offset = offset;
		}
	}

	private SetLite(SetLite parent) {
		if (null != parent) {
			// A non-null parent gives a node that shares the parent's name and the very same child
			// list.
			name = parent.name;
			children = parent.children;
		} else {
			name = null;
			children = new LinkedList<AttrValuePair>();
		}
	}

	public static SetLite parse(byte[] buf, int offset) throws Exception {
		Parser parser = new Parser(buf, offset, 0);
		return parser.result;
	}

	private static boolean isSpace(char c) {
		return ((c == ' ') || (c == '\t') || (c == '\r') || (c == '\n'));
	}

	public String asString() {
		return name.toString();
	}

	public byte[] asBinary(boolean obfuscated) throws Exception {
		// Treats the name as hex in the form e writes; a name with non-hex characters throws.
		return d(name.buf, name.offset, name.len, obfuscated);
	}

	private static void indent(int depth, StringBuilder b) {
		for (int i = 0; i < depth; i++)
			b.append("  ");
	}

	private void toString(int depth, StringBuilder b) {
		b.append('(');
		boolean needQuote = needQuote();
		if (needQuote)
			b.append('"');

		char[] chars = name.toString().toCharArray();
		for (char c : chars) {
			// Inner double quotes print as single quotes, so none can end a quoted name early.
			if (c == '\"')
			    c = '\'';
			b.append(c);
		}

		if (needQuote)
			b.append('"');

		// A node with children puts each child on its own indented line, then indents its closing
		// paren to its own depth; a leaf closes on the same line.
		if (children.size() > 0)
		{
			b.append('\n');

			for (AttrValuePair child : children)
			{
				indent(depth + 1, b);
				b.append(child.getAttr());
				b.append(' ');
				child.value.toString(depth + 1, b);
			}

			indent(depth, b);
		}

		b.append(')');
		b.append('\n');
	}

	public String toString() {
		StringBuilder b = new StringBuilder();
		toString(0, b);
		return b.toString();
	}

	public List<AttrValuePair> getChildren(String attrStr) {
		List<AttrValuePair> matches = new LinkedList<AttrValuePair>();
		for (AttrValuePair p : children)
		    if (p.matchAttr(attrStr))
		        matches.add(p);
		return matches;
	}

	public SetLite getSet(String name) throws Exception {
		try {
			// Takes the first match in list order; when nothing matches, IndexOutOfBoundsException
			// becomes this class's Exception carrying the attribute name.
			return getChildren(name).get(0).getValue();
		} catch (IndexOutOfBoundsException ioobe) {
			throw new Exception(name, ioobe);
		}
	}

	private boolean needQuote() {
		boolean needQuote = false;
		for (int x = 0; x < name.len; x++) {
			char c = (char)name.buf[name.offset + x];

			// Any character outside letters, digits and . _ - @ ! forces quotes; "g h" is quoted
			// because of its space.
			if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') &&
			    (c < '0' || c > '9') && (c != '.') && (c != '_') &&
			    (c != '-') && (c != '@') && (c != '!')) {
				needQuote = true;
				break;
			}
		}
		return needQuote;
	}

	public static void main(String[] args) throws java.lang.Exception{
	    // The :f child holds the quoted name "g h"; tabs and newlines between tokens are skipped
	    // as spaces.
	    byte [] b = "(a\n  :b (c)\n  :d (e\n\t\t\t:f (\"g h\")\n  \t)\n   )\n)\n"
	        .getBytes("UTF8");
	    SetLite set = SetLite.parse(b, 0);
	    if (set != null)
	    {
	        System.out.println(set.toString());

	        System.out.println("iterating all attributes...");
	        for (AttrValuePair child : set.getChildren(null))
	            System.out.println(child.toString());

	        System.out.println("looking for :d -> :f...");
	        AttrValuePair child = set.getChildren(":d").get(0);
	        System.out.println(child.toString());
	        System.out.println(child.getValue().getChildren(":f").get(0).toString());

	        // Zeroing b also blanks every name and attribute in the tree, since they are slices of
	        // it.
	        Arrays.fill(b,  (byte)0);
	    }
	}
}
