/*
 * Reads terms from one sheet of an Excel workbook and stores each as a definition, inserting new
 * names and, depending on the update mode, updating or skipping names that already exist. The
 * constructor only stores settings; importTerms opens the workbook through jxl, walks the data
 * rows, cleans each name and definition, looks up an existing id and passes the row to updateTerm
 * or insertTerm. The public counters record the outcome of each row for the caller to read after
 * importTerms returns.
 */
package acme;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.utils.CConversionUtils;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;

public class ExcelTermImporter implements ReportExportable
{

  private final File file;
  private final int sheetIndex;
  private final int rowCount;
  private final short updateMode;
  private final String line;

  private final Vector items;
  private final CLocalization localization;

  /**
   * Incremented once per data row read; importTerms never resets it.
   */
  int row = 0;
  boolean done = false;

  /**
   * insertTerm updates insertedCount and failedCount itself, while importTerms updates
   * updatedCount, skippedCount and failedCount for failed updates.
   */
  public int insertedCount;
  public int failedCount;
  public int updatedCount;
  public int skippedCount;


  public ExcelTermImporter(final File file, final int sheetIndex, final int rowCount, final short updateMode, final String line, final Vector items, final CLocalization localization, String username)
  {
    CTraceUtils.trace((short)3, AppContext.logLevel, true, "#thread import #  ", "constructing importing thread...");

    this.file = file;
    this.sheetIndex = sheetIndex;
    this.rowCount = rowCount;
    this.updateMode = updateMode;
    this.line = line;
    
    this.items = items;

    this.localization = localization;
  }


  public void importTerms()
  {
    Workbook workbook = null;
    Sheet sheet = null;

    try
    {
      final WorkbookSettings settings = new WorkbookSettings();
      settings.setEncoding("Cp1252");
      workbook = Workbook.getWorkbook(this.file, settings);
      sheet = workbook.getSheet(this.sheetIndex);
    }
    catch (final BiffException e) {
      e.printStackTrace();
    }
    catch (final IOException e) {
      e.printStackTrace();
    }
    catch (final Exception e) {
      e.printStackTrace();
    }

    // Any failure opening the workbook or sheet is printed and leaves sheet null, so the import
    // stops before reading any row.
    if (sheet == null) return;

    Cell cellTerm = null;
    Cell cellDefinition = null;

    int i = 1;  // skip the header row
    // rowCount counts data rows inclusively: rowCount 3 reads rows 1, 2 and 3, taking column 0 as
    // the name and column 1 as the definition.
    while (i <= rowCount) 
    {
      row++;

      cellTerm = sheet.getCell(0,i);
      cellDefinition = sheet.getCell(1,i);

      CTraceUtils.trace((short)3, AppContext.logLevel, true, "#thread import #  ", "----------------------------- row " + i + " ---------------------------------");

      // Term name
      String termName = cellTerm.getContents().trim();
      termName = CTextUtils.replaceForbiddenCharacters(termName);

      // After forbidden characters are replaced, a 300-character name is stored as its first 256
      // characters.
      int maxLength = 256;
      String limitedString = CTextUtils.left(termName, (int)maxLength);
      termName = limitedString;

      // Term def
      String termDef = cellDefinition.getContents().trim();
      termDef = CConversionUtils.htmlToPseudoHtml(termDef);

      CTraceUtils.trace((short)3, AppContext.logLevel, true, "#thread import #  ", "creating term: " + termName);

      // An id above zero means the cleaned name already exists in table_definition; zero or less
      // is treated as a new term.
      int x = ServiceLocator.getSelectEngine().getIdByValue("table_definition", "definition_name", termName);
      if(x > 0)
      {
        CTraceUtils.trace((short)2, AppContext.logLevel, true, "#thread import #  ", "term " + termName + " already exists (id=" + x + ")");

        // Only mode 1 overwrites the existing definition text; any other mode counts the row as
        // skipped.
        if (updateMode == 1) 
        {
          CTraceUtils.trace((short)3, AppContext.logLevel, true, "#thread import #  ", "updating term " + termName + "...");
          if (updateTerm(x, termName, termDef) > 0) ++updatedCount;
          else
          {
            ++failedCount;
            CTraceUtils.trace((short)1, AppContext.logLevel, true, "#thread import #  ", "updating term " + termName + " failed!");
          }
        }
        else ++skippedCount;
      } 
      else insertTerm(termName, termDef);

      ++i;
    }
    workbook.close();

  }

  private int updateTerm(int id, String name, String def)
  {
    int res = ServiceLocator.getThreadUtils().updateDefinitionDescription("" + id, def);
    return res;
  }

  /**
   * Returns the new id, or -1 after counting a failure when the insert call returns zero or less.
   */
  private int insertTerm(String name, String def)
  {
    int res = ServiceLocator.getAttachmentManager().insertDefinition(name, def);
    if (res <= 0) 
    {
      ++failedCount;
      CTraceUtils.trace((short)1, AppContext.logLevel, true, "#thread import #  ", "inserting term " + name + " failed!");
      return -1;
    }
    ++insertedCount;
    CTraceUtils.trace((short)3, AppContext.logLevel, true, "#thread import #  ", "inserted term " + name + " - id=" + res);

    CTraceUtils.trace((short)3, AppContext.logLevel, true, "#thread import #  ", "inserted term " + name + " - id=" + res);

    return res;
  }
  
}
