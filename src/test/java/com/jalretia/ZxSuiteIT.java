/*
 * Drives the command-line entry point in process and checks its exit codes and printed output. run
 * swaps System.out and System.err for buffers around each call, so the tests compare the trimmed
 * text left in mOut and mErr.
 */
package com.jalretia;

import com.jalretia.lib.ZEConfig;

import org.junit.jupiter.api.Test;
import org.openzal.zal.ProvisioningImp;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs ZxSuite against the packaged jar (failsafe puts the jar on the class path), with its
 * config directory under target/ (the jalretia.config.dir property set by the pom).
 */
class ZxSuiteIT {
	private String mOut;
	private String mErr;

	private int run(String... args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream oldOut = System.out;
		PrintStream oldErr = System.err;
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
		try {
			return ZxSuite.xmain(args);
		} finally {
			// Restored in finally, so a throwing xmain still leaves the real streams in place, and
			// the captured text is saved either way.
			System.setOut(oldOut);
			System.setErr(oldErr);
			mOut = out.toString(StandardCharsets.UTF_8).trim();
			mErr = err.toString(StandardCharsets.UTF_8).trim();
		}
	}

	@Test
	void setModeIsReportedByVersion() throws Exception {
		assertEquals(0, run("--set-mode", "zxmig"));
		assertEquals(0, run("--version"));
		// The chosen mode persists between runs and changes the program name that --version
		// prints.
		assertEquals("zxmig version " + ZEBuildInfo.JalretiaVersion + ", commit " + ZEBuildInfo.COMMIT, mOut);
		// Setting the mode back keeps later runs on the default.
		assertEquals(0, run("--set-mode", "jalretia"));
		assertEquals(0, run("--version"));
		assertTrue(mOut.startsWith("jalretia version "), mOut);
	}

	@Test
	void theModeSetIsTheOneTheProgramReads() throws Exception {
		assertEquals(0, run("--set-mode", "zxmig"));
		// Building a ZEConfig loads the stored configuration, so the static get reads what
		// --set-mode wrote, with jalretia as the fallback.
		new ZEConfig(new ProvisioningImp());
		assertEquals("zxmig", ZEConfig.get("license-mode", "jalretia"));
		assertEquals(0, run("--set-mode", "jalretia"));
	}

	@Test
	void zalPrintsTheManifestsRequiredVersion() throws Exception {
		assertEquals(0, run("--zal"));
		assertEquals(System.getProperty("zal.required.version"), mOut);
	}

	@Test
	void mistakesPrintTheirMessageAndExitOne() throws Exception {
		assertEquals(1, run("--frobnicate"));
		assertEquals("invalid action '--frobnicate'", mErr);
		assertEquals(1, run("--set-mode", "other"));
		assertEquals("invalid mode 'other'", mErr);
		assertEquals(1, run("--set-mode"));
		assertEquals("action '--set-mode' needs a parameter", mErr);
		// With no argument at all, the error is that the action is missing.
		assertEquals(1, run());
		assertEquals("action missing", mErr);
	}
}
