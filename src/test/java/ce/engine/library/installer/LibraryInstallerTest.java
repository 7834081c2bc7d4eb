/*
 * Tests drive the installer window on the JavaFX thread against a local HTTP server that serves a
 * random 3000-byte payload. One path serves it whole, while another announces 3000 bytes but sends
 * only 1000. Each test points the library.mirror property at the server, opens a stage, fires the
 * button, polls its text, then checks the zip file in the working directory. The server, payload
 * and file path are static and shared by every test.
 */
package ce.engine.library.installer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class LibraryInstallerTest
{
	static final Path ZIP = Path.of("LWJGL.zip");
	static final byte[] BYTES = new byte[3000];
	static HttpServer server;

	@BeforeAll
	static void startToolkitAndMirror() throws Exception
	{
		Platform.startup(() -> {});
		// Without this, closing a stage in one test could shut down the FX thread that later tests
		// need.
		Platform.setImplicitExit(false);
		new Random().nextBytes(BYTES);
		// Port 0 lets the system choose a free port, which startInstaller reads back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/LWJGL/lwjgl3/releases/download/3.1.3/lwjgl-3.1.3.zip", exchange ->
		{
			exchange.sendResponseHeaders(200, BYTES.length);
			exchange.getResponseBody().write(BYTES);
			exchange.close();
		});
		server.createContext("/cut/LWJGL/lwjgl3/releases/download/3.1.3/lwjgl-3.1.3.zip", exchange ->
		{
			exchange.sendResponseHeaders(200, BYTES.length);
			// The header promises 3000 bytes but only 1000 are written, so the client sees a
			// truncated body.
			exchange.getResponseBody().write(BYTES, 0, 1000);
			exchange.close();
		});
		server.start();
	}

	/**
	 * Runs the task on the FX thread and waits up to 10 seconds for its result; a thrown exception
	 * resurfaces wrapped by get.
	 */
	static <T> T onFx(Callable<T> task) throws Exception
	{
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() ->
		{
			try
			{
				result.complete(task.call());
			}
			catch (Throwable e)
			{
				result.completeExceptionally(e);
			}
		});
		return result.get(10, TimeUnit.SECONDS);
	}

	static Stage startInstaller(String mirrorPath) throws Exception
	{
		// The mirror path ends in a slash: "/cut/" leads to the truncated handler, while
		// "/missing/" matches no context and gets the server's 404.
		System.setProperty("library.mirror", "http://localhost:" + server.getAddress().getPort() + mirrorPath);
		return onFx(() ->
		{
			Stage stage = new Stage();
			new LibraryInstaller().start(stage);
			return stage;
		});
	}

	static Button button(Stage stage)
	{
		// Relies on a VBox root with the ProgressBar at index 0 and the Button at index 1.
		return (Button) ((VBox) stage.getScene().getRoot()).getChildren().get(1);
	}

	static String installAndWait(Stage stage) throws Exception
	{
		// Removes a file left by an earlier test, so it cannot satisfy the checks that follow.
		Files.deleteIfExists(ZIP);
		Platform.runLater(button(stage)::fire);
		// Polls every 100 ms for about 10 seconds at most, reading the text through onFx.
		for (int i = 0; i < 100 && !onFx(button(stage)::getText).endsWith("Click to close"); i++)
		{
			Thread.sleep(100);
		}
		return onFx(button(stage)::getText);
	}

	@Test
	void startShowsTheWindow() throws Exception
	{
		Stage stage = startInstaller("/");
		assertTrue(stage.isShowing());
		assertEquals("Library Installer", stage.getTitle());
		assertTrue(((VBox) stage.getScene().getRoot()).getChildren().get(0) instanceof ProgressBar);
		assertEquals("Install Libraries", button(stage).getText());
	}

	@Test
	void installSavesTheServedBytesThenTheNextClickCloses() throws Exception
	{
		Stage stage = startInstaller("/");
		assertEquals("Finished! Click to close", installAndWait(stage));
		assertArrayEquals(BYTES, Files.readAllBytes(ZIP));
		// After a finished install, the next click closes the window.
		Platform.runLater(button(stage)::fire);
		assertFalse(onFx(stage::isShowing));
	}

	@Test
	void failedDownloadLeavesNoFileAndIsShown() throws Exception
	{
		for (String mirrorPath : new String[] { "/missing/", "/cut/" })
		{
			Stage stage = startInstaller(mirrorPath);
			assertEquals("Download failed! Click to close", installAndWait(stage));
			assertFalse(Files.exists(ZIP));
		}
	}
}
