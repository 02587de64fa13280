/*
 * Builds the About screen from an AboutModel. setDisplay must run first: it keeps the controller
 * and loads the logo and branding images named in the screen style. setValue then lays out text
 * rows, the logo, and image buttons, and registers the view as its own listener. Button clicks
 * either show a host message or route to the options update. The bottom command routes to the
 * model's target.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * View for the About dialog.
 */
public class AboutView extends CommandListScreen implements ButtonClickListener {

	private AboutModel model;
	/**
	 * Static, so the logo and branding images are shared by all AboutView instances. If a later
	 * style lacks the key, the image from an earlier load stays, or the field stays null if
	 * nothing loaded.
	 */
	private static Image logoIcon;
	private static Image brandingIcon;
	private Command4 infoControl;
	private ImageCommandItem nameButton;
	private ImageCommandItem websiteButton;
	private ImageCommandItem supportButton;
	private ApplicationController host;

	public AboutView() {
		super(Translations.getString(753), Theme.panel9);
	}

	public void setDisplay(ApplicationController host) {
		this.host = host;
		PropertyMap style = getStyle();

		// 32736: logo image, 32735: branding image
		if (style.getString(32736) != null) {
			try {
				// On an IOException the failure is logged and the field keeps its previous value.
				// Layout still runs later with whatever image is there.
				logoIcon = javax.microedition.lcdui.Image.createImage(style.getString(32736));
			} catch (IOException ex) {
				Log.errorWithCause("Loading logo icon", ex);
			}
			
		}
		
		if (style.getString(32735) != null) {
			try {
				brandingIcon = javax.microedition.lcdui.Image.createImage(style.getString(32735));
			} catch (IOException ex) {
				Log.errorWithCause("Loading asBranding icon", ex);
			}
			
		}
	}

	/**
	 * Every call appends a full set of rows. Only an AboutModel is accepted; any other object type
	 * throws an IllegalArgumentException naming its class.
	 */
	public void setValue(Object value) {
		if (value instanceof AboutModel) {
			model = (AboutModel) value;
			
			this.addItem(new TextItem("", ""));
			this.addItemWithCommand(new ImageItem(null, logoIcon, 0, null, Theme.panel8), null);
			this.addItem(new TextItem("", Translations.getString(397), Theme.panel8));
			this.addItem(new TextItem("", ""));
			this.addItem(new TextItem("", Translations.getString(399), Theme.panel8));
			websiteButton = new ImageCommandItem("", Translations.getString(604), brandingIcon, this, Theme.panel146);
			addItem(websiteButton);
			this.addItem(new TextItem("", ""));
			// Version row: text 400, a space, the model version, an underscore, then the current
			// language. For example, version "2.1" with language "en" gives "<text> 2.1_en".
			this.addItem(new TextItem("", Translations.getString(400) + " " + model.version + "_" + Translations.language, Theme.panel8));
			this.addItem(new TextItem("", ""));

			this.addItem(new TextItem("", Translations.getString(398), Theme.panel8));
			// Shows model.url as the button text. A click passes the same URL to showHostMessage.
			nameButton = new ImageCommandItem(model.url, Translations.getString(604), this, Theme.panel140);
			addItem(nameButton);
			// Without hasExtra the support button is never created, so supportButton stays null
			// and no click can match it.
			if (model.hasExtra) {
				supportButton = new ImageCommandItem(Translations.getString(391), Translations.getString(381), this, Theme.panel140);
				addItem(supportButton);
			}
			// Its label comes from model.label. dispatchCommand sends it to model.target.
			infoControl = new Command4(model.label, 7, 100);
			onItemAdded(infoControl);
			setListener(this);
		} else {
			throw new IllegalArgumentException("Incorrect view model passed to AboutView: " + value.getClass());
		}
	}

	public void dispatchCommand(Command4 command, ContentListener screen) {
		if (command == infoControl) {
			this.host.handleRoute(model.target);
		}
	}

	/**
	 * Buttons are matched by identity against the instances created in setValue.
	 */
	public void onButtonClicked(ImageCommandItem button) {
		if (button == nameButton) {
			ApplicationController.showHostMessage(model.url);
		} else if (button == websiteButton) {
			ApplicationController.showHostMessage("http://www.vendor.example");
		} else if (button == supportButton) {
			this.host.handleRoute(new RouteRequest(Destination.optionsDestination, RouteAction.updateAction, null));
		}
	}
}
