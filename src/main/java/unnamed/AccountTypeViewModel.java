/*
 * Holds the account type list, the chosen type, the save and next routes, and the shared type
 * icons. The icons are loaded from bundled resources on first construction.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Model for selecting a new account type.
 *
 */
public final class AccountTypeViewModel {

	
	String selectedType;
	public RouteRequest saveTarget;
	public RouteRequest nextTarget;
	ApplicationController host;

	final String[] accountTypes = {
			"Windows Live\u2122 Hotmail", "Microsoft Exchange"};
	private static Image gmailIcon;
	static Image hotmailIcon;
	static Image exchangeIcon;

	public AccountTypeViewModel() {
		// The guard checks only the icon loaded first. If that load fails, the field stays null,
		// so the next construction retries all three loads. A failed load logs an error and leaves
		// that icon null.
		if (gmailIcon == null) {
			try {
				gmailIcon = Image.createImage("/gmail.png");
			} catch (IOException iox) {
				Log.error("Failed to load gmail icon.");
			}
			try {
				hotmailIcon = Image.createImage("/hotmail.png");
			} catch (IOException iox) {
				Log.error("Failed to load hotmail icon.");
			}
			try {
				exchangeIcon = Image.createImage("/exchange.png");
			} catch (IOException iox) {
				Log.error("Failed to load exchange icon.");
			}
		}
	}
}
