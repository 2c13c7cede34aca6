package calnenix.scene.account;

import app.account.LoginScene2;
import app.account.RegisterScene;
import ui.widget.ChoiceGroup;

/**
 * Account screen with two tabs: signing in to an existing account and registering a new one.
 */
public class LoginScene extends TabScene {

	@Override
	protected void buildTabs(ChoiceGroup tabs) {
		tabs.addOption(tabs.createLabeledButton(this, 145, getString(164)), new LoginScene2(this));
		tabs.addOption(tabs.createLabeledButton(this, 21, getString(165)), new RegisterScene(this));
	}
}
