/*
 * Builds one information or settings form from MainClass.instance.screenId and handles its
 * commands. The screen id has to be set before construction. buildForm reads it once to choose the
 * title, command and contents, and commandAction reads it again to decide what to store. Settings
 * and high-score changes are written straight into MainClass.instance and persisted through
 * saveHighScore with 0. Every branch of commandAction ends in a showScreen call.
 */
package Elvetec.Fight;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// screen ids: 1 instructions, 2 skill level, 3 high scores, 4 options, 5 new record, 6 menu, 7 copyright
public class InfoScreen extends Form implements CommandListener, Palette {
	/**
	 * Title and back-command label pairs for ids 1 to 5: id n uses entries 2(n-1) and 2(n-1)+1, so
	 * id 3 gets "High Score" and "Back".
	 */
	String[] labels =
		{
			"Instructions",
			"Back",
			"Skill Level",
			"Ok",
			"High Score",
			"Back",
			"Options",
			"Ok",
			"New Record",
			"Ok" };
	ChoiceGroup skillChoice, optionChoice;
	TextField nameField;

	public InfoScreen() {
		super("");
		// Any exception from buildForm is discarded, so the form keeps whatever was added before
		// it.
		try {
			buildForm();
		} catch (Exception e) {
		}
	}

	private void buildForm() throws Exception {
		System.gc();
		if (MainClass.instance.screenId == 7)
			setTitle("Copyright");
		else
			setTitle(labels[(MainClass.instance.screenId - 1) * 2]);

		setCommandListener(this);
		if (MainClass.instance.screenId == 7)
			addCommand(new Command("Ok", Command.BACK, 0));
		else
			addCommand(
				new Command(
					labels[(MainClass.instance.screenId - 1) * 2 + 1],
					Command.BACK,
					0));

		if (MainClass.instance.screenId == 7)
			append(
				"\u00A9 2005 Example Pictures & TM.  All rights reserved.   Used under authorization.  Developed by Sample Games.  Sample Games and its logo are trademarks and/or registered trademarks of Demo Holdings.  Published by Acme Interactive Europe.  Acme, Acme Interactive and their respective logos are trademarks and/or registered trademarks of Acme Corp.  All Rights Reserved.  All other trademarks, logos and copyrights are property of their respective owners.");

		else if (MainClass.instance.screenId == 1) {
			append(
				"Best of 3 rounds wins combat.\nComplete all 8 levels.\n"
					+ "\nMOVEMENTS:\n Jump.   5"
					+ "\n Duck.   8"
					+ "\n Left.    7"
					+ "\n Right.   9"
					+ "\n Long jump.\n (7 or 9) + jump"
					+ "\n\nATTACK: (1 or 3)"
					+ "\n\nCOMBO ATTACK:\nmovement + attack"
					+ "\n\nDEFENCE: (4 or 6)");
			append("\n\nFor support contact Acme Interactive support at: support@acme.example\nVersion: 1.0.0");
		}

		else if (MainClass.instance.screenId == 2) {
			String[] list = { "Easy", "Medium", "Expert" };
			skillChoice = new ChoiceGroup("", Choice.EXCLUSIVE, list, null);
			append(skillChoice);
			// skillLevel must be 0..2 to match the three choices.
			skillChoice.setSelectedIndex(MainClass.instance.skillLevel, true);
		} else if (MainClass.instance.screenId == 4) {
			String[] list = { "Sound", "Vibration" };
			optionChoice = new ChoiceGroup("", Choice.MULTIPLE, list, null);
			append(optionChoice);
			// Choice 0 mirrors soundOn and choice 1 vibrateOn. commandAction reads them back in
			// the same order, so both places must change together.
			optionChoice.setSelectedIndex(0, MainClass.instance.soundOn);
			optionChoice.setSelectedIndex(1, MainClass.instance.vibrateOn);
		} else if (MainClass.instance.screenId == 3) {
			// This OK command is the only one commandAction treats as Clear; the back command
			// leads to the menu.
			addCommand(new Command("Clear", Command.OK, 1));

			// The three high-score rows pair each name with its score, in descending rank.
			append(
				"1\u00BA. "
					+ MainClass.instance.firstScoreName
					+ "---"
					+ Integer.toString(MainClass.instance.firstScore)
					+ "\n");
			append(
				"2\u00BA. "
					+ MainClass.instance.secondScoreName
					+ "---"
					+ Integer.toString(MainClass.instance.secondScore)
					+ "\n");
			append(
				"3\u00BA. "
					+ MainClass.instance.thirdScoreName
					+ "---"
					+ Integer.toString(MainClass.instance.thirdScore)
					+ "\n");
		} else if (MainClass.instance.screenId == 5) {
			// Limits entry to 3 characters; commandAction pads it to six.
			nameField = new TextField("Name? ", "", 3, TextField.ANY);
			append(nameField);

		}

	}

	public void commandAction(Command c, Displayable d) {
		String name;
		if (MainClass.instance.screenId == 7)
			MainClass.instance.showScreen((byte) 6);

		else if (MainClass.instance.screenId == 2) {
			// Storing the index directly relies on Easy, Medium and Expert being 0, 1 and 2; after
			// saving, control falls through to the menu.
			MainClass.instance.skillLevel = skillChoice.getSelectedIndex();
			MainClass.instance.saveHighScore((byte) 0);

		} else if (MainClass.instance.screenId == 4) {
			MainClass.instance.soundOn = optionChoice.isSelected(0);
			MainClass.instance.vibrateOn = optionChoice.isSelected(1);
			MainClass.instance.saveHighScore((byte) 0);

		} else if (
			(MainClass.instance.screenId == 3)
				&& (c.getCommandType() == Command.OK)) {
			// Clear restores a default table of three *** entries with 4000, 2000 and 1000, then
			// reopens the high scores so the new values show.
			MainClass.instance.firstScoreName = "***";
			MainClass.instance.secondScoreName = "***";
			MainClass.instance.thirdScoreName = "***";
			MainClass.instance.firstScore = 4000;
			MainClass.instance.secondScore = 2000;
			MainClass.instance.thirdScore = 1000;
			MainClass.instance.saveHighScore((byte) 0);
			MainClass.instance.showScreen((byte) 3);
			return;
		} else if (MainClass.instance.screenId == 5) {
			name = nameField.getString();
			// Six spaces, enough to pad any shorter name; for example "AB" gets 4 of them and
			// becomes "AB    ".
			String spaces = "      ";

			// pad the name to six characters
			if (nameField.getString().length() < 6)
				name =
					nameField.getString().concat(
						new String(spaces.toCharArray(), 0, 6 - name.length()));

			// The new score is inserted at its rank and the lower entries shift down,
			// dropping the old third place.
			if (MainClass.instance.score > MainClass.instance.firstScore) {
				// Comparisons are strict, so a score equal to first place lands in second. With
				// 4000, 2000, 1000 and a score of 5000, the table becomes 5000, 4000, 2000.
				MainClass.instance.thirdScoreName = MainClass.instance.secondScoreName;
				MainClass.instance.secondScoreName = MainClass.instance.firstScoreName;
				MainClass.instance.firstScoreName = name;
				MainClass.instance.thirdScore = MainClass.instance.secondScore;
				MainClass.instance.secondScore = MainClass.instance.firstScore;
				MainClass.instance.firstScore = MainClass.instance.score;

			} else if (MainClass.instance.score > MainClass.instance.secondScore) {
				MainClass.instance.thirdScoreName = MainClass.instance.secondScoreName;
				MainClass.instance.secondScoreName = name;
				MainClass.instance.thirdScore = MainClass.instance.secondScore;
				MainClass.instance.secondScore = MainClass.instance.score;

			} else {
				// Every other score replaces the third entry outright.
				MainClass.instance.thirdScoreName = name;
				MainClass.instance.thirdScore = MainClass.instance.score;

			}

			// Returning after showScreen(3) keeps the final menu call from running.
			MainClass.instance.saveHighScore((byte) 0);
			MainClass.instance.showScreen((byte) 3);
			return;
		}

		// Skill, options and the high-score back command all end up on the menu.
		MainClass.instance.showScreen((byte) 6);
	}

}
