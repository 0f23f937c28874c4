/*
 * Migration page that, on Next, classifies the typed old directory and then lays down the new
 * install's property files. A directory holding properties/rules.properties counts as 2.1.x, and
 * one holding lib/jrun.jar counts as 2.2.x. Any other directory, or a non-empty path that is not a
 * directory, is rejected. An empty field skips classification but still runs the template copy,
 * modifyPropsFiles, two copyProps calls and doDefaultMigrate, in that order.
 */
package com.velberen.jrun.install;

import com.velberen.awt.MessageBox;

import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.io.File;

// a panel class for the migrate data
class MigrationPanel extends Panel implements DataValidator {

	public Insets getInsets()
	{
		return new Insets(10,10,10,10);
	}

	public boolean validateData()
	{
		// The trimmed text is stored even when empty, and doDefaultMigrate reads it along with the
		// two flags.
		owner.s_oldDir=owner.oldJRunDir.getText().trim();
		File dir=new File(owner.s_oldDir);

		if(dir.isDirectory())
		{
			File marker=new File(dir.getPath()+File.separator+
								"properties"+File.separator+
								"rules.properties");

			owner.is21xMigrate=marker.exists();

			if(!owner.is21xMigrate)
			{
				marker=new File(dir.getPath()+File.separator+
							   "lib"+File.separator+
							   "jrun.jar");

				owner.is22xMigrate=marker.exists();

				if(!owner.is22xMigrate)
				{
					new MessageBox(JRunSetupGUI.parentFrame,
						"Invalid JRun directory",
						"Information",
						0,
						owner.setupActivateListener).show();

					return false;
				}
			}
		}
		else if(!owner.s_oldDir.equals(""))
		{
			new MessageBox(JRunSetupGUI.parentFrame,
				"Invalid JRun directory",
				"Information",
				0,
				owner.setupActivateListener).show();

			return false;
		}

		// All buttons stay disabled until goNext, called after this returns true, enables them
		// again.
		owner.setNavi(false,false,false); // lock navi until done
		wait_label.setText("Please wait, setting up property files...");

		String installDir=owner.installDirectory+
			File.separator+
			"jsm-default";

		// set 'default' property files, they are always needed
		RecurseLister.copyTemplateDefaultProps(installDir);

		// Any exception from modifyPropsFiles is dropped, so the copying below still runs.
		try
		{
			JSMWizardHelper.modifyPropsFiles(owner.installDirectory,"jsm-default",
				"lib"+File.separator+"template");
		}
		catch(Exception e){}

		installDir=owner.installDirectory;
		RecurseLister.copyProps(installDir+File.separator+"lib"+File.separator+"template");

		// if migration, set it up
		owner.doDefaultMigrate();

		// copy over the files if necessary
		installDir=owner.installDirectory;
		RecurseLister.copyProps(installDir);

		wait_label.setText("");
		return true;
	}

	MigrationPanel(JRunSetupGUI owner_) {
		owner=owner_;
	}

	public Label wait_label;
	final JRunSetupGUI owner;
}
