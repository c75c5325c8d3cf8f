package unnamed;

/**
 * The names under which a language is chosen in the settings: the label shown for it, and for
 * some languages a second accepted form, the locale's own tag (for example "fr_FR").
 */
public final class LocaleNames {

	private LocaleNames() {
	}

	public static String getEnglish() { return "English"; }
	public static String getEnglishUk() { return "English/United Kingdom"; }
	public static String getEnglishAustralia() { return "English/Australia"; }
	public static String getEnglishCanada() { return "English/Canada"; }
	public static String getEnglishUs() { return "English/United States"; }
	public static String getChinese() { return "Chinese(Simplified)"; }
	public static String getChineseVariant() { return "zh_CN"; }
	public static String getChineseTraditional() { return "Chinese(Traditional)"; }
	public static String getFrench() { return "French/France"; }
	public static String getFrenchVariant() { return "fr_FR"; }
	public static String getGerman() { return "German/Germany"; }
	public static String getGermanVariant() { return "de_DE"; }
	public static String getItalian() { return "Italian"; }
	public static String getItalianVariant() { return "it_IT"; }
	public static String getPortugueseBrazil() { return "Portuguese/Brasil"; }
	public static String getPortuguese() { return "Portuguese/Portugal"; }
	public static String getPortugueseVariant() { return "pt_PT"; }
	public static String getJapanese() { return "Japanese/Japan"; }
	public static String getJapaneseVariant() { return "ja_JP"; }
	public static String getSpanish() { return "Spanish/Spain"; }
	public static String getSpanishVariant() { return "es_ES"; }
	public static String getDutch() { return "Dutch/Netherlands"; }
	public static String getDutchAntilles() { return "Dutch/Netherlands Antilles"; }
	public static String getPapiamentu() { return "Papiamentu/Netherlands Antilles"; }
}
