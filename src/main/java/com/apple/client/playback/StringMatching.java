package com.apple.client.playback;

import java.io.StreamTokenizer;
import java.io.StringReader;

/*
 * Useful functions to find out if two strings are equal etc.
*/

public class StringMatching {
	public static final String WILDCARD = "$*$";
	public static final int SUBSTR_NOTFOUND = -1;

	public static boolean stringsDoMatch(String src1, String src2) throws Throwable
	{
		int wildCardOffset = 0;
		int lastWildCardOffset = 0;
		int lastEndIndexOfLastWildCard = 0;
		
		/* Note: the ordering of the following tests is important. */

		try {
			/********************
			* Nulls
			********************/

			/* Cannot compare null strings */
			if((src1 == null)&&(src2 == null)) {
				throw new IllegalArgumentException("Both parameters null in stringsDoMatch()");		
			} else if(src1 == null) {
				throw new IllegalArgumentException("1st parameter null in stringsDoMatch()");		
			} else if (src2 == null) {
				throw new IllegalArgumentException("2nd parameter null in stringsDoMatch()");		
			}

			/* At this point we know src1 != null && src2 != null. Still we may have to handle the case
			where one or both strings are empty */

			/********************
			* Emptyness
			********************/

			/* Easiest case: two strings that match with nothing in them */
			if((src1.length() == 0)&&(src2.length() == 0)) {
				return true;
			}
			/* Empty pattern against a non-empty string */
			else if(src1.length() == 0) {
				return false;
			}
			/* Nothing to match against: only a pattern starting and ending with a wildcard may match */
			else if((src1.startsWith(WILDCARD) == false)&&(src2.length() == 0)) {
				return false;
			}
			else if((src1.endsWith(WILDCARD) == false)&&(src2.length() == 0)) {
				return false;
			}
			
			/********************
			* Wildcard resyncing algorithm -> start at first wildcard.
			********************/

			wildCardOffset = src1.indexOf(WILDCARD);
			/* No wildcard at all */				
			if(wildCardOffset == SUBSTR_NOTFOUND) {
				if(src1.equals(src2) == true) {
					return true;
				} else {
					return false;
				}
			} else {
				/* Fail if 1st part of str1 before first wildcard doesn't match at the beginning
				of src2 */
				if(!src2.startsWith(src1.substring(0, wildCardOffset))) {
					return false;		
				}
			}

			/* Parse every subpart of src1 that lies between wildcard (wildTokens) and check
			if it is included in src2. */
			for(lastWildCardOffset = wildCardOffset, lastEndIndexOfLastWildCard = wildCardOffset;
			lastWildCardOffset < src1.length();) {		
				/* If we have some pattern at the beginning, we have to then match at beginning of 
				src2.  If we have some pattern at the end, we have to match at end of src2 */							

				/* Skip consecutive wildcards */
				do {
					lastWildCardOffset += WILDCARD.length();
					wildCardOffset = src1.indexOf(WILDCARD, lastWildCardOffset);
				} while (wildCardOffset == lastWildCardOffset);
								
				/* The end of src1 may not end with wildcard. Then run special check to handle the end */
				if(wildCardOffset == SUBSTR_NOTFOUND){
					if(lastWildCardOffset < src1.length()) {
						/* The end may not overlap what has matched before it */
						if(src2.endsWith(src1.substring(lastWildCardOffset))
							&& src2.length() - (src1.length() - lastWildCardOffset) >= lastEndIndexOfLastWildCard) {
							return true;
						} else {
							return false;
						}
					} else {
						/* The pattern ends with a wildcard, so whatever remains in src2 matches */
						return true;
					}										
				}

				/* Text between two wildcards must appear in src2 */
				String wildMatchPattern = src1.substring(lastWildCardOffset, wildCardOffset);

				lastWildCardOffset = wildCardOffset;
				lastEndIndexOfLastWildCard = src2.indexOf(wildMatchPattern, lastEndIndexOfLastWildCard);
				if(lastEndIndexOfLastWildCard == SUBSTR_NOTFOUND) {
					return false;
				}
				/* The next text is searched after this one */
				lastEndIndexOfLastWildCard += wildMatchPattern.length();
			}
		} catch (Throwable th) {
			throw th;
		}
		
		return false;
	}

	public static boolean equalStrings(String aString, String bString, boolean ccase, boolean wspace, boolean bkspace)
		throws Throwable
	{
		boolean result = false;
	
		if((ccase == true)&&(bkspace == true)&&(wspace==true)) {
			// No normalization requested: match the strings as they are.
			result = StringMatching.stringsDoMatch(aString, bString);
		} else {			
			String modifiedAString = aString;
			String modifiedBString = bString;
			
			if(!ccase) {
				modifiedAString = modifiedAString.toLowerCase();
				modifiedBString = modifiedBString.toLowerCase();
			}
	
			if(!wspace) {
				modifiedAString = StringMatching.removeWhiteSpace(modifiedAString);
				modifiedBString = StringMatching.removeWhiteSpace(modifiedBString);
			}
	
			if(!bkspace) {
				modifiedAString = StringMatching.removeBackSlashes(modifiedAString);
				modifiedBString = StringMatching.removeBackSlashes(modifiedBString);
			}
			result = StringMatching.stringsDoMatch(modifiedAString, modifiedBString);
		}
				
		return result;
	} 

	public static StreamTokenizer createNewTokenizer(String aString, int lowerWhiteSpace, int higherWhiteSpace) {
		StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(aString));
		tokenizer.eolIsSignificant(false);
		
		tokenizer.whitespaceChars(lowerWhiteSpace, higherWhiteSpace);
		/* Treat 8 bit characters as word characters */ 
		tokenizer.wordChars(129, 255);
		/* Parse no numbers: digits, '-' and '.' are text like any other */
		tokenizer.ordinaryChars('-', '.');
		tokenizer.ordinaryChars('0', '9');
		
		return tokenizer;
	}

	public static String removeWhiteSpace(String aString) throws Exception
	{
		StringBuffer modifiedResult = new StringBuffer();
		StreamTokenizer tokenizer = createNewTokenizer (aString, '\u0000', ' ');
		/* Treat printable ASCII characters as word characters */ 
		tokenizer.wordChars('!', '~');

		/* Add all tokens to the result buffer.  No token is a number (see createNewTokenizer);
		 a number would be written back as a double, a whole one without a decimal point */
		 while(tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
			if(tokenizer.ttype == StreamTokenizer.TT_NUMBER) {
				double value = tokenizer.nval;
				int intValue = (int)value;

				if(value - intValue == 0) {
					modifiedResult.append(String.valueOf(intValue));
				} else {
					modifiedResult.append(String.valueOf(value));
				}
			} else {
				modifiedResult.append(tokenizer.sval);
			}		
		}
		return modifiedResult.toString(); 
	}
	
	public static String removeBackSlashes(String aString) throws Exception
	{
		/* Replaces backslashes with forward slashes */
		StringBuffer modifiedResult = new StringBuffer();
		StreamTokenizer tokenizer = createNewTokenizer (aString, '\\', '\\');
		/* Every ASCII character except the backslash is a word character */ 
		tokenizer.wordChars('\u0000', '[');
		tokenizer.wordChars(']', '~');

		/* Add all tokens to the result buffer */ 
		boolean first = true;
		mainloop: while(tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
			if(first) {
				modifiedResult.append(tokenizer.sval);
				first = false;
				continue mainloop;
			} 
			
			modifiedResult.append("/").append(tokenizer.sval);
		}
		return modifiedResult.toString(); 
	}
}
