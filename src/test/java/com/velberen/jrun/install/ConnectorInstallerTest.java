package com.velberen.jrun.install;

import static org.junit.Assert.assertEquals;

import com.velberen.util.OrderedProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectorInstallerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The saved file lists the loaded defaults in file order, with overrides in place and new keys
     * after them. A null value, as CommandLineConnectorInstaller passes it, removes the key.
     */
    @Test
    public void saveKeepsFileOrderAndDefaults() throws Exception {
        File defaults = tmp.newFile("defaults.properties");
        Files.write(defaults.toPath(), Arrays.asList("# header", "zeta=1", "alpha=2", "mu=3", "beta=4", "kappa=5"));

        OrderedProperties props = new OrderedProperties(ConnectorInstaller.loadProperties(defaults));
        props.put("omega", "6");
        props.put("alpha", "changed");
        props.put("gamma", "7");
        props.put("gamma", null);

        File saved = tmp.newFile("saved.properties");
        ConnectorInstaller.saveProperties(saved, props, null);

        List<String> lines = new ArrayList<String>();
        for (String line : Files.readAllLines(saved.toPath()))
            if (!line.startsWith("#"))
                lines.add(line);
        assertEquals(Arrays.asList("zeta=1", "alpha=changed", "mu=3", "beta=4", "kappa=5", "omega=6"), lines);
    }
}
