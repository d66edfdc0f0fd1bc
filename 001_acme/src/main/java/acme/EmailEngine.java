package acme;

import com.zenrano.xcommon.utils.CTraceUtils;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.stream.Stream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Builds the mail bodies: copies the mail templates and their resources (the "export" resource folder)
 * into a new temporary folder, then runs an XSLT template of that folder over the mail's XML.
 */
public class EmailEngine
{
	/**
	 * Copies the folders of the "export" resource tree whose names match folderRegex, keeping the files
	 * whose names match fileRegex, into a new folder under the server's temporary folder.
	 *
	 * @return the new folder (holding "export"), or null when the copy failed
	 */
	public static synchronized File createExportFolder(String folderRegex, String fileRegex)
	{
		FileSystem jar = null;
		try
		{
			URI uri = EmailEngine.class.getResource("/export").toURI();
			if (uri.getScheme().equals("jar"))
				jar = FileSystems.newFileSystem(uri, Collections.emptyMap());
			Path source = Paths.get(uri);
			new File(ReportExportable.tempFolder).mkdirs();
			File folder = Files.createTempDirectory(Paths.get(ReportExportable.tempFolder), "email").toFile();
			try (Stream<Path> paths = Files.walk(source))
			{
				for (Path path : (Iterable<Path>) paths::iterator)
				{
					Path relative = source.getParent().relativize(path);
					boolean foldersMatch = true;
					for (int i = 0; i < relative.getNameCount() - (Files.isDirectory(path) ? 0 : 1); i++)
						foldersMatch &= relative.getName(i).toString().matches(folderRegex);
					File target = new File(folder, relative.toString());
					if (foldersMatch && Files.isDirectory(path))
						target.mkdirs();
					else if (foldersMatch && path.getFileName().toString().matches(fileRegex))
						Files.copy(path, target.toPath());
				}
			}
			return folder;
		}
		catch (Exception e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "couldn't create the export folder: " + e);
			return null;
		}
		finally
		{
			try
			{
				if (jar != null)
					jar.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Transforms the XML with the XSLT file (its includes are read next to it); baseDir is handed to the
	 * template as the parameter "baseDir".
	 *
	 * @return the HTML, or a fixed error page when the transform failed
	 */
	public static String transformTemplate(String xml, String xsltPath, File baseDir)
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new File(xsltPath)));
			transformer.setParameter("baseDir", baseDir.toURI().toString());
			StringWriter html = new StringWriter();
			transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(html));
			return html.toString();
		}
		catch (Exception e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[utilities     ]  ", "couldn't transform " + xsltPath + ": " + e);
			return "<html><body><h1>Email construction failed</h1></body></html>";
		}
	}
}
