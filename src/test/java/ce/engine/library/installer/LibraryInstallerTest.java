package ce.engine.library.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class LibraryInstallerTest
{
	@BeforeAll
	static void startToolkit()
	{
		Platform.startup(() -> {});
		Platform.setImplicitExit(false);
	}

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

	@Test
	void startShowsTheWindow() throws Exception
	{
		Stage stage = onFx(() ->
		{
			Stage s = new Stage();
			new LibraryInstaller().start(s);
			return s;
		});
		assertTrue(stage.isShowing());
		assertEquals("Library Installer", stage.getTitle());
		VBox pane = (VBox) stage.getScene().getRoot();
		assertTrue(pane.getChildren().get(0) instanceof ProgressBar);
		assertEquals("Install Libraries", ((Button) pane.getChildren().get(1)).getText());
		onFx(() ->
		{
			stage.close();
			return null;
		});
	}
}
