package com.nordetor.mjjqseyytbx;

import org.junit.After;
import org.junit.Before;

import standin.ContentServer;

/** A test of the app against the stand-in server, which runs for each test. */
public abstract class Served {
    protected ContentServer server;

    @Before
    public void serve() throws Exception {
        server = AppRun.serve();
    }

    @After
    public void stop() {
        server.stop();
    }
}
