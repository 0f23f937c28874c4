/*
 * Passes the proxy host and port from the setup frame's JsmJsePanel to WSAPIConnectorInstaller
 * whenever an action fires, then reports the outcome in a message box. The constructor registers
 * the panel as the frame's configurable and shows one empty card. After a success the user either
 * quits or returns to the previous step, and this panel first unregisters itself.
 */
package com.velberen.jrun.install.wsapi;

import com.velberen.awt.ActivateListener;
import com.velberen.awt.MessageBox;
import com.velberen.jrun.install.Configurable;
import com.velberen.jrun.install.InstallationException;
import com.velberen.jrun.install.JsmJsePanel;
import com.velberen.jrun.install.SetupFrame;
import com.velberen.util.OrderedProperties;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * WSAPIConnectorPanel is responsible for retrieving the applicable information to
 * configure the WSAPI connector.
 */
public class WSAPIConnectorPanel extends Panel implements ActionListener, Configurable {

	private String jspInstallDir = null;

	private CardLayout cardLayout;
	private Panel cardPanel;
	SetupFrame parentSetup;
	private String fileBrowseMessage;

	private ActivateListener wsapiActivateListener = null;

	/** Creates a new WSAPI panel */
	public WSAPIConnectorPanel(String jspInstallDir, SetupFrame parent) {
		parent.setConfigurable(this);

		setLayout(new BorderLayout());
		this.jspInstallDir = jspInstallDir;
		parentSetup = parent;

		cardPanel = new Panel();
		cardLayout = new CardLayout();
		cardPanel.setLayout(cardLayout);

		// This is the only card and it is empty, so the panel shows a blank area.
		cardPanel.add("serverloc", new Panel());

		add(cardPanel, "Center");

		wsapiActivateListener = new WSAPIActivateListener();
	}

	private void setFileBrowseMessage(String msg) {
		fileBrowseMessage = msg;
	}

	/**
	 * Maps actions to methods
	 */
	public void actionPerformed(ActionEvent ae) {
		// Any action event runs the configuration, whatever its source.
		configure();
	}

	/**
	 * Calls WSAPIConnectorInstaller to configure the connector
	 */
	public void configure() {
		try {
			JsmJsePanel jsmJsePanel = parentSetup.getJsmJsePanel();
			// jspInstallDir serves as the JRun root, so jrun.ini is looked for under its
			// connectors/wsapi folder.
			WSAPIConnectorInstaller installer = new WSAPIConnectorInstaller(jspInstallDir);
			OrderedProperties props = new OrderedProperties();
			String host = jsmJsePanel.getHost();
			String port = jsmJsePanel.getPort();

			// Empty fields are left out, so the values already in jrun.ini are kept.
			if (!host.equals("")) {
				props.put("proxyhost", host);
			}

			if (!port.equals("")) {
				props.put("proxyport", port);
			}

			installer.install(props);
		}
		catch (InstallationException x) {
			// On failure the message is shown and the success dialog is skipped.
			new MessageBox(parentSetup, x.getMessage(), "Information", 0, wsapiActivateListener).show();
			return;
		}

		MessageBox msgBox = new MessageBox(parentSetup, "Connector configuration was successful.", "Question", wsapiActivateListener);
		// Finish ends the program with status 0, and Configure Another clears the frame's
		// configurable and steps back.
		msgBox.addButton("Finish").addActionListener(new QuitObserver());
		msgBox.addButton("Configure Another").addActionListener(new ContinueObserver());
		msgBox.show();
	}

	class WSAPIActivateListener extends ActivateListener {
		public WSAPIActivateListener() {
			super();

			// The frame's back, next and cancel buttons go to addComponent. This listener is
			// passed to every message box the panel opens.
			addComponent(parentSetup.getBackButton());
			addComponent(parentSetup.getNextButton());
			addComponent(parentSetup.getCancelButton());
		}
	}

	class QuitObserver implements ActionListener {
		QuitObserver() {}

		public void actionPerformed(ActionEvent ae) {
			System.exit(0);
		}
	}

	class ContinueObserver implements ActionListener {
		ContinueObserver() {}

		public void actionPerformed(ActionEvent ae) {
			parentSetup.setConfigurable(null);
			parentSetup.goBack();
		}
	}
}
