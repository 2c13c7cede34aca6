/*
 * Lets a scene expose its main menu bar to other code.
 */
package app.ui;

public interface MainMenuProvider {
    MainMenuBar getMainMenu();
}
