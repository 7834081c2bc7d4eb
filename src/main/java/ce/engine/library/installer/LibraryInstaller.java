/*
 * Shows a JavaFX window whose button downloads each entry of SOURCE_LINKS into a file in the
 * working directory. The first click disables the button and starts one background thread, which
 * calls downloadLibraries for each entry in order and posts every UI change back through
 * Platform.runLater. The FX thread and that worker share the three flags. Later clicks close the
 * window only once finishedDownload is set.
 */
package ce.engine.library.installer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class LibraryInstaller extends Application
{
	private VBox pane;
	private Scene scene;
	private ProgressBar pb;
	private Button button;
	private boolean startedDownload = false;
	private boolean finishedDownload = false;
	private boolean failedDownload = false;
	/**
	 * The base address comes from the library.mirror system property and defaults to GitHub. The
	 * file name is relative, so the file lands in the working directory.
	 */
	private FileInfo[] SOURCE_LINKS = new FileInfo[] { new FileInfo(System.getProperty("library.mirror", "https://github.com/") + "LWJGL/lwjgl3/releases/download/3.1.3/lwjgl-3.1.3.zip", "LWJGL.zip") };

	@Override
	public void start(Stage stage) throws Exception
	{
		pane = new VBox();
		scene = new Scene(pane);
		stage.setWidth(500);

		// No progress value is ever set, so the bar stays in its indeterminate animation.
		pb = new ProgressBar();
		pb.setMaxWidth(Double.MAX_VALUE);
		button = new Button("Install Libraries");
		button.setMaxWidth(Double.MAX_VALUE);

		button.setOnAction(event -> 
		{
			// Clicks made while the thread is running reach neither branch's action and are
			// ignored.
			if (!startedDownload)
			{
				startedDownload = true;
				button.setDisable(true);
				new Thread(new Runnable()
				{
					public void run()
					{
						for(int i = 0; i < SOURCE_LINKS.length; i++)
						{
							try
							{
								downloadLibraries(SOURCE_LINKS[i].getUrlLink(), SOURCE_LINKS[i].getFileName());
							}
							catch (IOException e1)
							{
								e1.printStackTrace();
								failedDownload = true;
							}
						}
						
						// A failed download prints its stack trace and is remembered, so this is still
						// reached and the button tells whether every entry was downloaded.
						finishedDownload = true;
						Platform.runLater(new Runnable()
						{
							public void run()
							{
								button.setDisable(false);
								button.setText(failedDownload ? "Download failed! Click to close" : "Finished! Click to close");
							}
						});
					}
				}).start();
			}
			else
			{
				if (finishedDownload)
				{
					stage.close();
				}
			}
		});

		pane.getChildren().addAll(pb, button);

		stage.setTitle("Library Installer");
		stage.setResizable(false);
		stage.setScene(scene);
		stage.show();
	}

	private void downloadLibraries(String link, final String fileName) throws IOException
	{
		Platform.runLater(new Runnable()
		{
			public void run()
			{
				button.setText("Download " + fileName + " ...");
			}
		});

		URL url = new URL(link);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");

		// An HTTP error status or a failed connection throws here, before the try, so no output
		// file is created and the exception goes straight to the worker's catch.
		InputStream in = connection.getInputStream();

		int n = 0;
		byte[] buf = new byte[1024];

		try (in; FileOutputStream out = new FileOutputStream(fileName))
		{
			long total = 0;
			// read returns -1 only at end of stream; 0 is still written. A dropped connection also
			// ends the stream, so a body shorter than announced is a failure.
			while ((n = in.read(buf)) >= 0)
			{
				out.write(buf, 0, n);
				total += n;
			}

			out.flush();
			// A length of -1 means the server announced none, so the check is skipped. For
			// example, 1000 announced but 600 received throws.
			if (connection.getContentLengthLong() >= 0 && total != connection.getContentLengthLong())
			{
				throw new IOException(fileName + " ended after " + total + " bytes");
			}
		}
		catch (IOException e)
		{
			// Both streams are closed by now; a transfer that broke off leaves no partial file.
			new File(fileName).delete();
			throw e;
		}
	}

	public static void main(String[] args)
	{
		// Creates the application and calls start on the FX thread.
		launch(args);
	}
	
	/**
	 * An inner class that pairs a download address with the local file name it is saved under.
	 */
	class FileInfo
	{
		public final String urlLink;
		public final String fileName;
		
		public FileInfo(String urlLink, String fileName)
		{
			this.urlLink = urlLink;
			this.fileName = fileName;
		}

		public String getFileName()
		{
			return fileName;
		}
		public String getUrlLink()
		{
			return urlLink;
		}
	}

}
