/*
 * Part of the content server stand-in (see ContentServer): a small JSON reader and writer, so the
 * server can read the entity files of its content folder with the JDK alone. Objects become
 * LinkedHashMap (key order kept), arrays ArrayList, numbers Long or Double, and true/false/null
 * Boolean/null.
 */
package contentserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

	private final String _text;
	private int _pos;

	private Json(String text) {
		_text = text;
	}

	/** Parses one JSON value; trailing text other than white space is an error. */
	static Object parse(String text) {
		Json json = new Json(text);
		json.skipSpace();
		Object value = json.readValue();
		json.skipSpace();
		if (json._pos != text.length())
			throw json.error("trailing text");
		return value;
	}

	private Object readValue() {
		if (_pos >= _text.length())
			throw error("unexpected end");
		char c = _text.charAt(_pos);
		switch (c) {
			case '{': return readObject();
			case '[': return readArray();
			case '"': return readString();
			case 't': expectWord("true"); return Boolean.TRUE;
			case 'f': expectWord("false"); return Boolean.FALSE;
			case 'n': expectWord("null"); return null;
			default: return readNumber();
		}
	}

	private Map<String, Object> readObject() {
		Map<String, Object> map = new LinkedHashMap<>();
		_pos++;
		skipSpace();
		if (peek() == '}') {
			_pos++;
			return map;
		}
		while (true) {
			skipSpace();
			if (peek() != '"')
				throw error("expected a key");
			String key = readString();
			skipSpace();
			if (peek() != ':')
				throw error("expected ':'");
			_pos++;
			skipSpace();
			map.put(key, readValue());
			skipSpace();
			char c = peek();
			_pos++;
			if (c == '}')
				return map;
			if (c != ',')
				throw error("expected ',' or '}'");
		}
	}

	private List<Object> readArray() {
		List<Object> list = new ArrayList<>();
		_pos++;
		skipSpace();
		if (peek() == ']') {
			_pos++;
			return list;
		}
		while (true) {
			skipSpace();
			list.add(readValue());
			skipSpace();
			char c = peek();
			_pos++;
			if (c == ']')
				return list;
			if (c != ',')
				throw error("expected ',' or ']'");
		}
	}

	private String readString() {
		StringBuilder sb = new StringBuilder();
		_pos++;
		while (true) {
			if (_pos >= _text.length())
				throw error("unterminated string");
			char c = _text.charAt(_pos++);
			if (c == '"')
				return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			char e = _text.charAt(_pos++);
			switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					sb.append((char) Integer.parseInt(_text.substring(_pos, _pos + 4), 16));
					_pos += 4;
					break;
				// Any escape not named above, such as \x, keeps only the character after the
				// backslash, where standard JSON rejects it; \", \\ and \/ come out right this
				// way.
				default: sb.append(e);
			}
		}
	}

	private Object readNumber() {
		int start = _pos;
		while (_pos < _text.length() && "+-0123456789.eE".indexOf(_text.charAt(_pos)) >= 0)
			_pos++;
		String number = _text.substring(start, _pos);
		if (number.isEmpty())
			throw error("unexpected character");
		// Leading zeros, a leading plus and forms such as "1." (01, +5, 1.) are accepted here,
		// though standard JSON rejects them; an integer beyond the range of long throws
		// NumberFormatException, itself an IllegalArgumentException.
		if (number.contains(".") || number.contains("e") || number.contains("E"))
			return Double.valueOf(number);
		return Long.valueOf(number);
	}

	private void expectWord(String word) {
		if (!_text.startsWith(word, _pos))
			throw error("expected " + word);
		_pos += word.length();
	}

	private char peek() {
		if (_pos >= _text.length())
			throw error("unexpected end");
		return _text.charAt(_pos);
	}

	private void skipSpace() {
		while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos)))
			_pos++;
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException("JSON: " + message + " at " + _pos);
	}

	/** Writes a value read by parse (or built of the same types) back as compact JSON. */
	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(value, sb);
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(Object value, StringBuilder sb) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				writeString(entry.getKey(), sb);
				sb.append(':');
				write(entry.getValue(), sb);
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object item : (List<Object>) value) {
				if (!first)
					sb.append(',');
				first = false;
				write(item, sb);
			}
			sb.append(']');
		} else if (value instanceof String) {
			writeString((String) value, sb);
		} else {
			sb.append(value.toString());
		}
	}

	private static void writeString(String s, StringBuilder sb) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20)
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		sb.append('"');
	}
}
