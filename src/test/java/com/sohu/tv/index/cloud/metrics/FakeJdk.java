package com.sohu.tv.index.cloud.metrics;

import com.sohu.tv.index.cloud.metrics.util.ExecutorFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * A java.home whose bin/jmap and bin/jstack only note each call, so the dump rules can be counted.
 */
public class FakeJdk {

    public final File home;
    public final File userDir;

    public FakeJdk() throws IOException {
        home = Files.createTempDirectory("fake-jdk").toFile();
        userDir = Files.createTempDirectory("user-dir").toFile();
        File bin = new File(home, "bin");
        bin.mkdirs();
        for (String tool : new String[] {"jmap", "jstack"}) {
            File script = new File(bin, tool);
            Files.write(script.toPath(), ("#!/bin/sh\necho \"" + tool + " $*\" >> " + home + "/calls\necho dumped\n")
                    .getBytes(StandardCharsets.UTF_8));
            script.setExecutable(true);
        }
    }

    /** The calls made so far, once the dumps already submitted have run. */
    public List<String> calls() throws Exception {
        ExecutorFactory.getExecutor().submit(() -> { }).get();
        File calls = new File(home, "calls");
        return calls.exists() ? Files.readAllLines(calls.toPath()) : Collections.<String>emptyList();
    }
}
