/*
 * Translated button labels that handleChoice compares against to tell save, merge and cancel
 * apart.
 */
package unnamed;

public final class SyncChoices {
    public static final String CHOICE_SAVE = Translations.getString(285);
    public static final String CHOICE_MERGE = Translations.getString(281);
    public static final String CHOICE_CANCEL = Translations.getString(277);
}
