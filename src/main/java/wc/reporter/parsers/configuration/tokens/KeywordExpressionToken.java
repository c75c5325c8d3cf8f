/*
 * Extracts one token value from log line segments, either by taking the text after a fixed keyword
 * or by matching a regular expression and rewriting the match. getParser returns a function that
 * walks the segments in order and splits each one into delimited sub-fields through getSubTokens.
 * The function returns the first candidate that the validator inherited from BaseToken accepts.
 * validate requires a non-empty expression, and the nested builder writes its settings directly
 * into the token it wraps.
 */
package wc.reporter.parsers.configuration.tokens;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import unnamed.LineSegment;

public class KeywordExpressionToken extends BaseToken {
	/**
	 * Holds a literal keyword when expressionRegex is false and a regular expression when it is
	 * true.
	 */
	private String expression;
	private boolean expressionRegex = false;
	private boolean multifield = false;
	/**
	 * Replacement passed to replaceFirst in regex mode; when it is null the parser uses $1, which
	 * keeps only the first capture group.
	 */
	private String expressionReplaceWith;
	
	public KeywordExpressionToken() {
	}
	
	public KeywordExpressionToken(TokenKey key) {
		super(key);
	}
	
	public KeywordExpressionToken(String name) {
		super(name);
	}
	
	@Override
	public void validate() {
		super.validate();
		
		// An empty keyword would be found at index 0 of every sub-field, so the plain search would
		// return each whole sub-field.
		if (expression == null || expression.isEmpty()) {
			throw new RuntimeException("Token " + nameGet() + " must have a keywordExpression.");
		}
	}
	
	@Override
	public Function<List<LineSegment>, Optional<String>> getParser() {
		Predicate<String> validator = getValidator();
		// Both predicates are built once here, so flipping expressionRegex later does not change
		// this parser; the replacement and the plain-mode keyword are still read from the fields
		// on each call. asMatchPredicate needs the whole sub-field to match, not just part of it.
		Predicate<String> regexPredicate = (expressionRegex && expression != null) ? Pattern.compile(expression).asMatchPredicate() : null;
		
		class LineSegmentMapper implements Function<List<LineSegment>, Optional<String>> {
			@Override
			public java.util.Optional<String> apply(List<LineSegment> lines) {
				// Segments and their sub-fields are tried in order, and the first value the
				// validator accepts is returned; a rejected value does not end the search.
				for (LineSegment segment : lines) {
					List<LineSegment> segments = getSubTokens(segment);
					
					for (LineSegment subsegment : segments) {
						if (regexPredicate != null) {
							if (regexPredicate != null && regexPredicate.test(subsegment.getText())) {
								// Because the full sub-field matched, replaceFirst rewrites all of
								// it: with expression user=(\w+), text user=bob and no
								// replacement, the result is bob.
								String result = subsegment.getText().replaceFirst(expression, (expressionReplaceWith == null) ? "$1" : expressionReplaceWith); //by convention, token values are encoded in group #1 (if no replace group is specified)
								
								if (validator.test(result)) {
									return Optional.of(result);
								}
							}
						} else {
							if (subsegment.getText().contains(expression)) {
								int expressionEndIndex = subsegment.getText().indexOf(expression) + expression.length();
								
								String result = subsegment.getText().substring(expressionEndIndex);
								
								if (validator.test(result)) {
									return Optional.of(result);
								}
							}
						}
					}
				}
				
				// Also reached for an empty list, or when every candidate fails the validator.
				return Optional.empty();
			}
		}
		
		LineSegmentMapper mapper = new LineSegmentMapper();
		
		return mapper;
	}
	
	public String expressionGet() {
		return expression;
	}
	
	public String expressionReplaceWithGet() {
		return expressionReplaceWith;
	}
	
	public void expressionReplaceWithSet(String expressionReplaceWith) {
		this.expressionReplaceWith = expressionReplaceWith;
	}
	
	public void expressionSet(String expression) {
		this.expression = expression;
	}
	
	public boolean isExpressionRegex() {
		return expressionRegex;
	}
	
	public void expressionRegex(boolean expressionRegex) {
		this.expressionRegex = expressionRegex;
	}
	
	public boolean isMultifield() {
		return multifield;
	}
	
	public void multifield(boolean multifield) {
		this.multifield = multifield;
	}

	@Override
	public int hashCode() {
		// Combines the superclass hash with the same four fields that equals compares, so equal
		// tokens get equal hashes.
		int hash = super.hashCode();
		hash = 79 * hash + Objects.hashCode(this.expression);
		hash = 79 * hash + (this.expressionRegex ? 1 : 0);
		hash = 79 * hash + (this.multifield ? 1 : 0);
		hash = 79 * hash + Objects.hashCode(this.expressionReplaceWith);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final KeywordExpressionToken other = (KeywordExpressionToken)obj;
		if (this.expressionRegex != other.expressionRegex) {
			return false;
		}
		if (this.multifield != other.multifield) {
			return false;
		}
		if (!Objects.equals(this.expression, other.expression)) {
			return false;
		}
		if (!Objects.equals(this.expressionReplaceWith, other.expressionReplaceWith)) {
			return false;
		}
		
		// The inherited fields decide the result once all four local fields agree.
		return super.equals(obj);
	}

	/**
	 * Splits the segment at its group's delimiter when the segment has grouped tokens with
	 * delimiters enabled; otherwise it returns a one-element list holding the segment itself.
	 */
	public static List<LineSegment> getSubTokens(LineSegment segment) {
		List<LineSegment> segments = new ArrayList<>();

		if (segment.getGroupedTokens() != null && segment.getGroupedTokens().isUseDelimiter()) {
			char delimiter = segment.getGroupedTokens().delimiterGet();

			String text = segment.getText();
			char[] chars = text.toCharArray();

			int prevDelimIndex = 0;

			for (int i = 0; i < chars.length; i++) {
				if (chars[i] == delimiter) {
					// Each delimiter closes the range that runs from just after the previous
					// delimiter up to it, so a,b,,c gives a, b, a zero-length range and c.
					segments.add(new LineSegment(prevDelimIndex, i).extract(text));
					prevDelimIndex = i + 1;
				}
			}

			//add the whatever comes after the last delimiter
			if (prevDelimIndex < chars.length) {
				// Positions are within this segment's text, and a trailing delimiter adds no empty
				// final field, so a,b, gives only a and b.
				segments.add(new LineSegment(prevDelimIndex, chars.length).extract(text));
			}
		} else {
			//without a delimiter, the whole segment is matched as one
			segments.add(segment);
		}

		return segments;
	}

	public static KeywordExpressionTokenBuilder newBuilder() {
		return new KeywordExpressionTokenBuilder();
	}

	/**
	 * Holds the one token it configures and also hands that token to TokenBuilder, so every setter
	 * changes that same instance immediately.
	 */
	public static class KeywordExpressionTokenBuilder extends TokenBuilder<KeywordExpressionToken> {
		private final KeywordExpressionToken token;
		
		private KeywordExpressionTokenBuilder() {
			this(new KeywordExpressionToken());
		}

		/**
		 * Public so that a caller can wrap an existing token and change it in place.
		 */
		public KeywordExpressionTokenBuilder(KeywordExpressionToken token) {
			super(token);
			this.token = token;
		}

		public KeywordExpressionTokenBuilder setExpression(String expression) {
			token.expression = expression;

			return this;
		}

		public KeywordExpressionTokenBuilder setExpressionReplaceWith(String expressionReplaceWith) {
			token.expressionReplaceWithSet(expressionReplaceWith);

			return this;
		}

		public KeywordExpressionTokenBuilder setExpressionRegex(boolean expressionRegex) {
			token.expressionRegex = expressionRegex;

			return this;
		}

		public KeywordExpressionTokenBuilder setMultifield(boolean multifield) {
			token.multifield = multifield;

			return this;
		}
	}
}
