package acme;

import java.io.File;

import jxl.Workbook;
import jxl.WorkbookSettings;

import com.zenrano.xcommon.utils.CTraceUtils;

/**
 * Counts the data rows of a workbook sheet (row 0 is the header), the row range the Excel
 * importers read.
 */
public class ExcelSheetCounter implements ReportExportable
{
	/** rows below the header of the sheet, 0 when the file cannot be read */
	public static int countRows(File file, int sheetIndex)
	{
		try
		{
			WorkbookSettings workbookSettings = new WorkbookSettings();
			workbookSettings.setEncoding("Cp1252");
			Workbook workbook = Workbook.getWorkbook(file, workbookSettings);
			try
			{
				int rows = workbook.getSheet(sheetIndex).getRows() - 1;
				return Math.max(rows, 0);
			}
			finally
			{
				workbook.close();
			}
		}
		catch (Exception e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "#thread import #  ", "couldn't read " + file + ": " + e);
			return 0;
		}
	}
}
