/*
 * Writes .xls workbooks through jxl. Each export method names its sheets and hands its maps to
 * write. write puts the scope's type name, id and name on a first sheet called "scope", then adds
 * one sheet per map in argument order. Each map entry becomes a row: its key goes in column 0,
 * followed by either the value as text or the value's public fields, one per column. A failure is
 * logged and returned as null, so callers must check the result.
 */
package acme;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Writes the Excel (.xls) exports of the TuService loaders: one sheet per loaded map, a row per entry with the id and the
 * public fields of its descriptor (a plain value as is); the first sheet names the exported scope.
 */
public class ExcelReportGenerator
{
	public static File exportSutReport(File file, ExportScope scope, CLocalization localization, HashMap companies, HashMap companyFolders, HashMap folders, HashMap folderSuts, HashMap suts)
	{
		return write(file, scope, new String[] {"companies", "company folders", "folders", "folder SUTs", "SUTs"}, companies, companyFolders, folders, folderSuts, suts);
	}

	public static File exportRequirementReport(File file, ExportScope scope, CLocalization localization, HashMap names, HashMap folders, HashMap folderRequirements, HashMap requirements)
	{
		return write(file, scope, new String[] {"names", "folders", "folder requirements", "requirements"}, names, folders, folderRequirements, requirements);
	}

	public static File exportSpecificationReport(File file, ExportScope scope, CLocalization localization, HashMap names, HashMap folders, HashMap folderSpecifications, HashMap specifications)
	{
		return write(file, scope, new String[] {"names", "folders", "folder specifications", "specifications"}, names, folders, folderSpecifications, specifications);
	}

	public static File exportTestReport(File file, ExportScope scope, CLocalization localization, HashMap categories, HashMap categoryFolders, HashMap folders, HashMap folderTests,
			HashMap tests, HashMap testTestcases, HashMap testcases, HashMap folderReusableTestcases, HashMap reusableTestcases)
	{
		return write(file, scope, new String[] {"categories", "category folders", "folders", "folder tests", "tests", "test testcases", "testcases", "folder reusable testcases",
				"reusable testcases"}, categories, categoryFolders, folders, folderTests, tests, testTestcases, testcases, folderReusableTestcases, reusableTestcases);
	}

	/** the tests in the campaign's order, then their testcases */
	public static File exportManualTestingReport(File file, ExportScope scope, CLocalization localization, Vector orderedTests, HashMap tests, HashMap testTestcases, HashMap testcases)
	{
		// The LinkedHashMap keeps the campaign's order, which iterating the tests HashMap would
		// not. An id missing from tests maps to null and is written as the text "null".
		HashMap ordered = new java.util.LinkedHashMap();
		for (int i = 0; i < orderedTests.size(); i++)
			ordered.put(orderedTests.get(i), tests.get(orderedTests.get(i)));
		return write(file, scope, new String[] {"tests", "test testcases", "testcases"}, ordered, testTestcases, testcases);
	}

	public static File exportSessionReport(File file, ExportScope scope, CLocalization localization)
	{
		// With no maps, only the scope sheet is written.
		return write(file, scope, new String[0]);
	}

	public static File exportDefectReport(File file, ExportScope scope, CLocalization localization, HashMap names, HashMap folders, HashMap folderDefects, HashMap defects)
	{
		return write(file, scope, new String[] {"names", "folders", "folder defects", "defects"}, names, folders, folderDefects, defects);
	}

	/** the workbook, null when it cannot be written */
	private static File write(File file, ExportScope scope, String[] titles, HashMap... maps)
	{
		WritableWorkbook workbook = null;
		try
		{
			workbook = Workbook.createWorkbook(file);
			WritableSheet first = workbook.createSheet("scope", 0);
			first.addCell(new Label(0, 0, ExportScope.getObjectTypeName(scope.type)));
			first.addCell(new Label(1, 0, "" + scope.id));
			first.addCell(new Label(2, 0, scope.name));
			// Sheet i+1 takes titles[i] and maps[i], so the titles array must have at least as
			// many entries as there are maps. A shorter array throws inside the try and the call
			// returns null.
			for (int i = 0; i < maps.length; i++)
			{
				WritableSheet sheet = workbook.createSheet(titles[i], i + 1);
				int row = 0;
				// Rows start at 0 and advance once per entry, so a data sheet has no header row.
				for (Iterator it = maps[i].entrySet().iterator(); it.hasNext(); row++)
				{
					Map.Entry entry = (Map.Entry) it.next();
					sheet.addCell(new Label(0, row, "" + entry.getKey()));
					Object value = entry.getValue();
					// Null values, strings and numbers go in one cell. Other values are spread
					// over their public fields by reflection, in the order getFields returns,
					// which Java does not fix. A value with no public fields is written as its
					// toString in column 1.
					Field[] fields = value == null || value instanceof String || value instanceof Number ? new Field[0] : value.getClass().getFields();
					if (fields.length == 0)
						sheet.addCell(new Label(1, row, "" + value));
					for (int f = 0; f < fields.length; f++)
						sheet.addCell(new Label(f + 1, row, "" + fields[f].get(value)));
				}
			}
			// Cells reach the file only on write; close then releases the workbook.
			workbook.write();
			workbook.close();
			workbook = null;
			return file;
		}
		catch (Exception e)
		{
			CTraceUtils.trace((short) 1, AppContext.logLevel, true, "[thread utils  ]  ", "couldn't write the Excel report " + file + ": " + e);
			// On failure the workbook is still closed if it was created, and an error from close
			// is ignored, so the method returns null rather than throwing.
			if (workbook != null)
			{
				try
				{
					workbook.close();
				}
				catch (Exception ignored)
				{
				}
			}
			return null;
		}
	}
}
