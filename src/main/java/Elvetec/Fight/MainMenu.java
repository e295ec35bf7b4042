/*
 * Shows the main menu and turns a chosen item into a screen change through MainClass.
 */
package Elvetec.Fight;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener {
	private static final String menuItems[] = {
		"Play the Game",
	        "Instructions",
	        "Skill Level",
	        "High Scores",
	        "Options"
	};
	
	
	public MainMenu() {
		super("Lightsaber", Choice.IMPLICIT, menuItems, null);
		try { addCommands(); } catch (Exception e) { }
	}
	
	private void addCommands() throws Exception {
		setCommandListener(this);
		addCommand(new Command("Select", Command.OK, 1));
		addCommand(new Command("Exit", Command.EXIT, 2));
	}
	
	/**
	 * Exit quits; any other command, including the list's implicit select, opens the screen whose
	 * number is the item index, and indexes 1 to 4 match InfoScreen's instructions, skill,
	 * high-score and options ids.
	 */
	public void commandAction(Command c, Displayable s) {
		if (c.getCommandType() == Command.EXIT)
			MainClass.quit();
		else
			
			MainClass.instance.showScreen((byte) getSelectedIndex());
	}

}
