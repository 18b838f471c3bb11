/*
 * Splits a command line into its words. One or more separators stand between two words and no part
 * is empty, so "send  42   RESET  now" split on ' ' gives send, 42, RESET and now.
 */
import java.util.StringTokenizer;

public class SplitString {

	public String[] Split(String text, char separator) {
		StringTokenizer tokenizer = new StringTokenizer(text, String.valueOf(separator));
		String parts[] = new String[tokenizer.countTokens()];
		for (int i = 0; i < parts.length; i++)
			parts[i] = tokenizer.nextToken();
		return parts;
	}
}
