/*
 * Turns Gherkin feature text into a JSON tree of features, scenarios, steps and example tables,
 * and links each step to a stored statement record. featuresToJson first reloads the three static
 * phrase tables through loadPhrases. It then classifies each trimmed line with regular
 * expressions, building feature, scenario and example records and resolving each step through
 * matchStep. matchStep compares the step with the stored phrases of its type in the form
 * escapeText produces, pulls out any parameter values, and inserts a new statement when nothing
 * matches. The distinct statement ids are then handed to assignStatements for the test case, while
 * repairDescriptions reuses escapeText to re-escape stored descriptions.
 */
package acme;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.CXmlDocumentFactory;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.utils.CTextUtils;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static state. The three phrase tables below are shared by featuresToJson and
 * matchStep, so matchStep finds stored phrases only after loadPhrases has filled them.
 */
public class GherkinConverter 
  implements IConstants,ReportExportable
{
  /**
   * Given phrases, keyed by Integer statement id, with the stored description as the value.
   * loadPhrases replaces this table on every call.
   */
  private static Hashtable givenPhrases = new Hashtable();
  /**
   * When phrases, with the same layout as givenPhrases.
   */
  private static Hashtable whenPhrases = new Hashtable();
  /**
   * Then phrases, with the same layout as givenPhrases.
   */
  private static Hashtable thenPhrases = new Hashtable();
  
  /**
   * Parses in one pass with no lookahead: what a line means depends only on its own text and on
   * the current indexes. The JSON is built afterwards from the record tree, including when parsing
   * stopped early.
   */
  public static String featuresToJson(String inputText,int testcaseId)
  {
    // Runs outside the try block, so a failure while reading or parsing the statements XML
    // propagates to the caller instead of setting parsed to false.
    loadPhrases();                  
                  
    Vector features = new Vector();
    boolean parsed = true;
    
    inputText = inputText.trim();
    
    if (inputText != null && inputText.length() > 0)
    {
      try
      {
        // Splits on \n only. A \r left by Windows line ends is removed by the per-line trim below.
        String[] lines = inputText.split("\n");
            
        // Tags collected since the last Feature, Scenario or Examples line. Each of those hands
        // this vector to its new record and starts a fresh one, so tags attach to the next block
        // header.
        Vector currentTags = new Vector();
        // Indexes into features, into the current feature's scenarios, and into the current
        // scenario's examples, where -1 means none yet. Using an index while it is -1 makes
        // Vector.get throw, which the catch below turns into a parse failure.
        int currentFeatureIndex = -1;
        int currentScenarioIndex = -1;
        int currentExampleIndex = -1;
        GherkinStatement currentGiven = null;
        GherkinStatement currentWhen = null;
        GherkinStatement currentThen = null;
        
        for (int index = 0; index < lines.length; index++)
        {
          // Every line is trimmed, so indentation carries no meaning and nesting comes only from
          // the order of keywords.
          String line = lines[index].trim();

          //identify line by line
          
          // @ - tag!
          
          Matcher matcher = null;
          // The tag check runs first and uses find, so a line counts as a tag line whenever it
          // contains @ followed by a word character anywhere. Every tag on such a line is
          // collected; for example "@smoke @login-page" adds both "@smoke" and "@login-page".
          Pattern pattern = Pattern.compile("(@\\w+((-\\w*)?)*)");
          matcher = pattern.matcher(line);
          
          if (matcher.find())
          {
            currentTags.add(matcher.group(1));
            while (matcher.find())
              currentTags.add(matcher.group(1));
          }
          else
          {
            //identify feature line, scenario background line, examples lines
            pattern = Pattern.compile("^(Feature:[\\s\\S].*)");
            matcher = pattern.matcher(line);
            
            if (matcher.matches())
            {
              // The name is taken by removing "Feature: " with its space; with no space after the
              // colon the prefix stays in the name. The pattern needs at least one character after
              // the colon, so a bare "Feature:" falls through to the free-text branch.
              String matchedLine = matcher.group(1);

              features.add(new ProcedureRecord(
                      matchedLine.replace("Feature: ", ""), "", currentTags));
              currentTags = new Vector();

              // A new feature resets the scenario index. The example index is reset only when a
              // scenario starts.
              currentFeatureIndex++;
              currentScenarioIndex = -1;
            }
            else
            {
              // All three matchers are built before the test because each is queried again below
              // to pick the name and the flags.
              pattern = Pattern.compile("^(Background:?[\\s\\S].*)");
              Matcher matcher0 = pattern.matcher(line);
              
              pattern = Pattern.compile("^(Scenario Outline:[\\s\\S].*)");
              Matcher matcher1 = pattern.matcher(line);
              
              pattern = Pattern.compile("^(Scenario:[\\s\\S].*)");
              Matcher matcher2 = pattern.matcher(line);

              // Background takes an optional colon, while Scenario and Scenario Outline need one.
              // "Scenario Outline: x" cannot match the Scenario pattern, because a space and not a
              // colon follows the word Scenario.
              if (matcher0.matches()
                      || matcher2.matches()
                      || matcher1.matches())
              {
                String matchedLine = "";
                if (matcher0.matches())
                  matchedLine = matcher0.group(1);
                else if (matcher1.matches())
                  matchedLine = matcher1.group(1);
                else if (matcher2.matches())
                  matchedLine = matcher2.group(1);

                // Background is checked before outline, so a scenario is plain only when neither
                // flag is set.
                boolean backGround = matcher0.matches();
                boolean outLine = matcher1.matches();

                String name = "";
                if(backGround)
                  name = matchedLine.replace("Background: ", "");
                else if(outLine)
                  name = matchedLine.replace("Scenario Outline: ", "");
                else 
                  name = matchedLine.replace("Scenario: ", "");
                  
                ResponseErrors currentEntry = new ResponseErrors(name,"",currentTags,
                                                                      outLine,backGround);

                // A scenario line before any Feature line asks for index -1 here and throws.
                ProcedureRecord currentFeature = ((ProcedureRecord) 
                          features.get(currentFeatureIndex));

                currentFeature.scenarios.add(currentEntry);
                
                currentTags = new Vector();

                currentScenarioIndex++;
                // Example tables belong to one scenario, so a new scenario resets the example
                // index. A table row before that scenario's first Examples line then throws on
                // get(-1).
                currentExampleIndex = -1;
              }
              else
              {
                pattern = Pattern.compile("^(Examples:?[\\s\\S].*)");
                matcher = pattern.matcher(line);
                
                if (matcher.matches())
                {
                  String matchedLine = matcher.group(1);
                  ObjectDescriptor currentEntry = new ObjectDescriptor(
                          matchedLine.replace("Examples: ", ""), "", currentTags);
                          
                  // The table is attached to the latest scenario of the latest feature, whether or
                  // not that scenario is an outline.
                  ResponseErrors currentScenario = ((ResponseErrors) ((ProcedureRecord) features
                                  .get(currentFeatureIndex)).scenarios.get(currentScenarioIndex));
   
                  currentScenario.examples.add(currentEntry);
                  
                  currentTags = new Vector();

                  currentExampleIndex++;
                }
                else
                {
                  // Any line starting with '|' is a table row for the current Examples block.
                  pattern = Pattern.compile("^(\\|[\\s\\S].*)");
                  matcher = pattern.matcher(line);
                  
                  //Gherkin Tables
                  if (matcher.matches())
                  {
                    String matchedLine = matcher.group(1);
                    
                    ObjectDescriptor currentTable = (ObjectDescriptor) ((ResponseErrors) ((ProcedureRecord) 
                            features.get(currentFeatureIndex)).scenarios.get(currentScenarioIndex)).examples
                            .get(currentExampleIndex);
                    
                    // The whole trimmed line is stored as one string, pipes included, with no
                    // split into cells; for example "| name | age |" stays as it is.
                    currentTable.results.add(matchedLine);
                  }
                  else
                  {
                    // The keyword and one following space are removed, and the rest is matched
                    // against the Given phrases, type 1.
                    pattern = Pattern.compile("^(Given[\\s\\S].*)");
                    matcher = pattern.matcher(line);
                    
                    if (matcher.matches())
                    {
                      String matchedLine = matcher.group(1);
                      
                      Vector values = new Vector();

                      // matchStep adds any parameter it extracts to values and returns the
                      // statement id, inserting a new statement when no phrase matches.
                      int id = matchStep(1,matchedLine.replace("Given ", ""),values);
                      
                      GherkinStatement currentStatementData = new GherkinStatement(id,
                              1,"Given",values);
                      
                      ResponseErrors currentScenario = (ResponseErrors) ((ProcedureRecord) features
                                    .get(currentFeatureIndex)).scenarios.get(currentScenarioIndex);

                      currentScenario.statements.add(currentStatementData);                    
                    }
                    else
                    {
                      pattern = Pattern.compile("^(When[\\s\\S].*)");
                      matcher = pattern.matcher(line);
                                    
                      if (matcher.matches())
                      {
                        String matchedLine = matcher.group(1);

                        Vector values = new Vector();
                        
                        // Same as the Given branch, matched against the When phrases, type 2.
                        int id = matchStep(2,matchedLine.replace("When ", ""),values);
                        
                        GherkinStatement currentStatementData = new GherkinStatement(id,
                                2,"When",values);
                        
                        ResponseErrors currentScenario = (ResponseErrors) ((ProcedureRecord) features
                                    .get(currentFeatureIndex)).scenarios.get(currentScenarioIndex);

                        currentScenario.statements.add(currentStatementData);
                      }
                      else
                      {
                        pattern = Pattern.compile("^(Then[\\s\\S].*)");
                        matcher = pattern.matcher(line);
                                    
                        if (matcher.matches())
                        {
                          String matchedLine = matcher.group(1);
                          
                          Vector values = new Vector();
                          
                          // Same as the Given branch, matched against the Then phrases, type 3.
                          int id = matchStep(3,matchedLine.replace("Then ", ""),values);
                          
                          GherkinStatement currentStatementData = new GherkinStatement(id,
                                3, "Then", values);
                          
                          ResponseErrors currentScenario = (ResponseErrors) ((ProcedureRecord) features
                                    .get(currentFeatureIndex)).scenarios.get(currentScenarioIndex);

                          currentScenario.statements.add(currentStatementData);
                        }
                        else
                        {
                          pattern = Pattern.compile("^(And[\\s\\S].*)");
                          matcher = pattern.matcher(line);
                                      
                          if (matcher.matches())
                          {
                            String matchedLine = matcher.group(1);
                            
                            ResponseErrors scen = ((ResponseErrors) ((ProcedureRecord) features
                              .get(currentFeatureIndex)).scenarios.get(currentScenarioIndex));
                           
                            int count = scen.statements.size();
                            // And takes the type of the scenario's last step, so it is matched
                            // against the Given, When or Then phrases accordingly, while typeStr
                            // keeps "And" for the JSON. An And with no earlier step in the
                            // scenario reads index -1 and throws.
                            GherkinStatement tst = (GherkinStatement) scen.statements.get(count-1);
                            
                            Vector values = new Vector();
                            int id = matchStep(tst.type,matchedLine.replace("And ", ""),values);
                                              
                            GherkinStatement currentStatementData = new GherkinStatement(id,
                                tst.type, "And",values);

                            ((ResponseErrors) ((ProcedureRecord) features
                                    .get(currentFeatureIndex)).scenarios.get(currentScenarioIndex))
                                    .statements.add(currentStatementData);
                                  
                          }
                          else
                          {
                            pattern = Pattern.compile("^(But[\\s\\S].*)");
                            matcher = pattern.matcher(line);
                                        
                            if (matcher.matches())
                            {
                              String matchedLine = matcher.group(1);
                              
                              ResponseErrors scen = ((ResponseErrors) ((ProcedureRecord) features
                                .get(currentFeatureIndex)).scenarios.get(currentScenarioIndex));
                             
                              int count = scen.statements.size();
                              // But follows the same rule as And: it inherits the previous step's
                              // type and throws when it is the scenario's first step.
                              GherkinStatement tst = (GherkinStatement) scen.statements.get(count-1);
                              
                              Vector values = new Vector();
                              int id = matchStep(tst.type,matchedLine.replace("But ", ""),values);
                                                
                              GherkinStatement currentStatementData = new GherkinStatement(id,
                                  tst.type, "But",values);

                              ((ResponseErrors) ((ProcedureRecord) features
                                      .get(currentFeatureIndex)).scenarios.get(currentScenarioIndex))
                                      .statements.add(currentStatementData);
                            }
                            else
                            {
                              // Any other line is free text. With no Feature line seen yet,
                              // get(-1) throws here, so free text or a comment before the first
                              // Feature ends the parse.
                              if (features.get(currentFeatureIndex) != null)
                              { 
                                // Free text goes to the feature until its first scenario and
                                // afterwards to the latest scenario, even after that scenario's
                                // steps. Lines starting with # land here as well. Non-empty lines
                                // are joined with "\n" and blank lines are dropped.
                                if ((((ProcedureRecord) features
                                                  .get(currentFeatureIndex)).scenarios.size() == 0))
                                {
                                  String currentFeatureDescription = 
                                          ((ProcedureRecord) features
                                                  .get(currentFeatureIndex)).description;
                                    
                                  if (line.trim().length() > 0)
                                  {
                                    if (currentFeatureDescription.trim().length() > 0)
                                    {
                                      ((ProcedureRecord) features.get(currentFeatureIndex)).description = 
                                        currentFeatureDescription + "\n" + line.trim();
                                    }
                                    else
                                    {
                                      ((ProcedureRecord) features.get(currentFeatureIndex)).description = line.trim();
                                    }
                                  }
                                }
                                else
                                {
                                  String currentScenarioDescription = ((ResponseErrors) ((ProcedureRecord) features
                                      .get(currentFeatureIndex)).scenarios.get(currentScenarioIndex)).description;
                                        
                                  if (line.trim().length() > 0)
                                  {
                                    if (currentScenarioDescription.trim().length() > 0)
                                    {
                                      ((ResponseErrors)
                                        ((ProcedureRecord) features.get(currentFeatureIndex)).scenarios.get(currentScenarioIndex)).description = currentScenarioDescription + "\n" + line.trim();
                                    }
                                    else
                                    {
                                      ((ResponseErrors) ((ProcedureRecord) features.get(currentFeatureIndex)).scenarios.get(currentScenarioIndex)).description = line.trim();
                                    }
                                  }
                                }
                              } 
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      catch(Exception e)
      {
        // A parse failure is only printed. The JSON below is still built from what was parsed, but
        // the statements are not assigned, so the test case keeps its links.
        parsed = false;
        e.printStackTrace();
      }
    }
    
    // The JSON is assembled by hand: {"Features":[{name, tags, description, Scenarios:[{name,
    // tags, description, outline, background, statements, examples}]}]}.
    StringBuffer jsonStr = new StringBuffer();
    
    // Distinct statement ids in the order first seen across all features. This list, not the JSON,
    // decides the links that assignStatements makes.
    Vector statementIds = new Vector();
    
    jsonStr.append("{");
    
      jsonStr.append("\"Features\": [");

      for (int index = 0; index < features.size(); index++)
      {
        ProcedureRecord currentFeature = (ProcedureRecord) features.get(index);
        
        jsonStr.append("{");
        
          // Names, descriptions, values and rows go through escapeJsonValue.
          jsonStr.append("\"name\": \"" + CTextUtils.escapeJsonValue(currentFeature.name) + "\",");
          jsonStr.append(tagsToJson(currentFeature.tags) + ",");
          jsonStr.append("\"description\": \"" + CTextUtils.escapeJsonValue(currentFeature.description) + "\",");
          
          jsonStr.append("\"Scenarios\": [");

          for (int index2 = 0; index2 < currentFeature.scenarios.size(); index2++)
          {
            ResponseErrors currentScenario = (ResponseErrors) currentFeature.scenarios.get(index2);
            
            jsonStr.append("{");
            
              jsonStr.append("\"name\": \"" + CTextUtils.escapeJsonValue(currentScenario.name) + "\",");
              jsonStr.append(tagsToJson(currentScenario.tags) + ",");
              jsonStr.append("\"description\": \"" + CTextUtils.escapeJsonValue(currentScenario.description) + "\",");
              jsonStr.append("\"outline\": " + (currentScenario.outline ? "true" : "false") + ",");
              jsonStr.append("\"background\": " + (currentScenario.background ? "true" : "false") + ",");
              
              // An empty step list is written as null rather than []. Both forms end with a comma
              // because the examples member always follows.
              if(currentScenario.statements.size()==0)
              {
                jsonStr.append("\"statements\": null,");
              }
              else
              {
                jsonStr.append("\"statements\": [");
                  
                  for (int i = 0; i < currentScenario.statements.size(); i++)
                  {
                    final GherkinStatement tst = (GherkinStatement) currentScenario.statements.get(i);
                    
                    // tst.id is autoboxed for contains, and Integer equality is by value, so each
                    // id is added only once.
                    if(!statementIds.contains(tst.id))
                      statementIds.add(Integer.valueOf(tst.id));
                    
                    jsonStr.append("{");
                    
                      // The id is written as a JSON string, while type is written as a number.
                      jsonStr.append("\"id\": \"" + tst.id + "\",");
                      jsonStr.append("\"type\": " + tst.type + ",");
                      jsonStr.append("\"typeStr\": \"" + tst.typeStr + "\",");
                      jsonStr.append(valuesToJson(tst.values));
                  
                    jsonStr.append("}");
                              
                    if (i < currentScenario.statements.size() - 1)
                      jsonStr.append(",");
                  }
                jsonStr.append("],");
              }

                // As with statements, no example tables give null. This is the scenario's last
                // member, so no comma follows.
                if(currentScenario.examples.size()==0)
                  jsonStr.append("\"examples\": null");
                else
                {
                  jsonStr.append("\"examples\": [");
                    
                    for(int i = 0; i < currentScenario.examples.size(); i++)
                    {
                      ObjectDescriptor example = (ObjectDescriptor) currentScenario.examples.get(i);
                      
                      jsonStr.append("{");
                  
                        jsonStr.append("\"name\": \"" + CTextUtils.escapeJsonValue(example.name) + "\",");
                        // The example's keywords vector is written under the key "tags".
                        jsonStr.append(tagsToJson(example.keywords) + ",");
                        
                        jsonStr.append("\"rows\": [");

                          for(int j = 0; j < example.results.size(); j++)
                          {
                            jsonStr.append("\"" +CTextUtils.escapeJsonValue((String) example.results.get(j)) + 
                                    "\"");
                          
                            if(j<example.results.size()-1)
                              jsonStr.append(",");
                          }
                          
                        jsonStr.append("]");

                      jsonStr.append("}");
                              
                      if (i < currentScenario.examples.size() - 1)
                        jsonStr.append(",");
                    }
                    
                    jsonStr.append("]");
                }
                
            jsonStr.append("}");
                    
            if (index2 < currentFeature.scenarios.size() - 1)
              jsonStr.append(",");
          }
          
          jsonStr.append("]");
          
        jsonStr.append("}");

        // Separators go only between elements, so no array ends with a comma.
        if (index < features.size() - 1)
          jsonStr.append(",");
      }
      
      jsonStr.append("]");
      
    jsonStr.append("}");

    // Called even when nothing was parsed, in which case an empty id list is passed, but not after
    // a parse failure.
    if (parsed)
      assignStatements(""+ testcaseId,statementIds);
    
    return jsonStr.toString();
  }

  /**
   * Tags are written without escaping. The tag pattern only admits '@', word characters and '-',
   * none of which need escaping in JSON.
   */
  private static String tagsToJson(Vector tags)
  {
    StringBuffer jsonStr = new StringBuffer();
    
    jsonStr.append("\"tags\": [");
    
      for (int i = 0; i < tags.size(); i++)
      {
        jsonStr.append("\"" + (String) tags.get(i) + "\"");
      
        if (i < tags.size() - 1)
          jsonStr.append(",");
      }
    
    jsonStr.append("]");
    
    return jsonStr.toString();
  }
  
  /**
   * Writes no trailing comma because values is the last member of each statement object.
   */
  private static String valuesToJson(Vector values)
  {
    StringBuffer jsonStr = new StringBuffer();
    
    jsonStr.append("\"values\": [");
    
      for (int i = 0; i < values.size(); i++)
      {
        jsonStr.append("\"" + CTextUtils.escapeJsonValue((String) values.get(i)) + "\"");
      
        if (i < values.size() - 1)
          jsonStr.append(",");
      }
    
    jsonStr.append("]");
    
    return jsonStr.toString();
  }  
  
  /**
   * Rebuilds the three phrase tables from scratch on each call, so phrases deleted from the store
   * drop out.
   */
  private static void loadPhrases()
  {
    givenPhrases = new Hashtable();
    whenPhrases = new Hashtable();
    thenPhrases = new Hashtable();

    final String xpathSel = "//object";

    // "//object" selects object elements at any depth in the document returned by
    // getAllStatementsXml.
    NodeList nodeList = CXmlDocumentFactory.getNodeObjListFromXPath(
      CXmlDocumentFactory.createXMLDoc(ServiceLocator.getSelectEngine().getAllStatementsXml()),
        xpathSel);

    for (int i = 0; i < nodeList.getLength(); i++)
    {
      Node record = nodeList.item(i);

      // A non-numeric id or typeAttr makes Integer.parseInt throw out of this method and so out of
      // featuresToJson.
      Integer id = Integer.parseInt(record.getAttributes().getNamedItem(
        "id").getNodeValue());

      Integer typeAttr = Integer.parseInt(record.getAttributes().getNamedItem(
        "typeAttr").getNodeValue());

      String description = record.getAttributes().getNamedItem(
        "description").getNodeValue();
      
      // Only types 1, 2 and 3 are kept. For a duplicate id within one type, the first row read
      // wins.
      switch(typeAttr)
      {
        case 1:
        {
          if(givenPhrases.get(id)==null)
            givenPhrases.put(id,description);
          break;
        }
        case 2:
        {
          if(whenPhrases.get(id)==null)
            whenPhrases.put(id,description);
          break;
        }
        case 3:
        {
          if(thenPhrases.get(id)==null)
            thenPhrases.put(id,description);
          break;
        }
      }
    }
  }
  
  /**
   * Strips one pair of matching outer quotes, either double or single. For example 'abc' becomes
   * abc, while 'abc" and any string shorter than two characters come back unchanged.
   */
  private static String unquote(String quoted)
  {
    if (quoted == null || quoted.length() < 2)
      return quoted;
    char first = quoted.charAt(0);
    char last = quoted.charAt(quoted.length() - 1);
    if ((first == '"' && last == '"') || (first == '\'' && last == '\''))
      return quoted.substring(1, quoted.length() - 1);
    return quoted;
  }

  
  
  //===== escaping ==========================================================
  //
  // Backslash-escapes '"', '[', ']', '{', '}' and, when the flag is set,
  // also '(', ')' and '/'. Recognised placeholders ("{string}", "{int}",
  // "{float}") and characters already preceded by a backslash are left as
  // they are; a lone backslash is doubled.

  private static final String[] placeholders = 
  {
    "{string}", "{int}", "{float}"
  };

  /**
   * Escape a description for pattern matching.
   *
   * @param tokenizedQuotes when true, '(', ')' and '/' are escaped as well
   */
  public static String escapeText(String in, boolean tokenizedQuotes)
  {
    // Null comes back as null, so matchStep would then insert a null description.
    if (in == null)
      return in;

    // pass 1: keep existing escape pairs, double any other backslash
    StringBuilder sb = new StringBuilder(in.length());
    for (int i = 0; i < in.length();)
    {
      char c = in.charAt(i);
      // Pass 1 example: with the flag off, a\(b has '(' not escapable, so the backslash is doubled
      // to give a\\(b. With the flag on the pair is kept and gives a\(b.
      if (c == '\\' && i + 1 < in.length() 
              && isEscapable(in.charAt(i + 1), tokenizedQuotes))
      {
        sb.append(c).append(in.charAt(i + 1));
        i += 2;
      }
      else 
      {
        sb.append(c == '\\' ? "\\\\" : String.valueOf(c));
        i++;
      }
    }

    // pass 2: escape the remaining special characters
    String s = sb.toString();
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // A placeholder is copied whole, so its braces are never escaped.
      if (c == '{')
      {
        String ph = placeholderAt(s, i);
        if (ph != null) 
        {
          out.append(ph);
          i += ph.length() - 1;
          continue;
        }
      }
      boolean meta = c == '"' || c == '[' || c == ']' || c == '{' || c == '}'
              || (tokenizedQuotes && (c == '(' || c == ')' || c == '/'));
      // A character already preceded by a backslash is not escaped again. For example say "hi"
      // {int} with the flag on becomes say \"hi\" {int}: each quote gets a backslash and the
      // placeholder is copied as it is.
      if (meta && (i == 0 || s.charAt(i - 1) != '\\'))
        out.append('\\');
      out.append(c);
    }
    return out.toString();
  }

  /**
   * Characters that may follow a backslash in pass 1 without the backslash being doubled. '\\' is
   * included so that an existing double backslash is kept as a pair.
   */
  private static boolean isEscapable(char c, boolean tokenizedQuotes)
  {
    switch (c)
    {
      case '"': case '[': case ']': case '{': case '}': case '\\':
        return true;
      case '(': case ')': case '/':
        return tokenizedQuotes;
      default:
        return false;
    }
  }

  /**
   * Returns the placeholder that starts at index i, or null. regionMatches returns false when the
   * placeholder would run past the end of s.
   */
  private static String placeholderAt(String s, int i)
  {
    for (String ph : placeholders)
    {
      if (s.regionMatches(i, ph, 0, ph.length()))
        return ph;
    }
    return null;
  }

  /**
   * Re-escapes every stored description and writes back the rows whose
   * text changes; returns the number of rows updated.
   */
  public static int repairDescriptions()
  {
    String xpathSel = "object";
    NodeList nodeList = CXmlDocumentFactory.getNodeList(
            CXmlDocumentFactory.createXMLDoc(
            ServiceLocator.getSelectEngine().getAllStatementsXml()),xpathSel);

    int updated = 0;
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      Node record = nodeList.item(i);
      String id = record.getAttributes().getNamedItem("id").getNodeValue();
      String typeAttr = record.getAttributes().getNamedItem("typeAttr").getNodeValue();
      String description = record.getAttributes().getNamedItem(
        "description").getNodeValue();
      // help is read only so it can be passed back unchanged with the new description.
      String help = record.getAttributes().getNamedItem("help").getNodeValue();

      // Re-escapes with the flag off, so '(', ')' and '/' stay bare. matchStep splits a/b/c
      // alternatives on a bare '/', and a '\/' would leave a trailing backslash in a value. Rows
      // already in the form that matchStep stores are kept, and only rows whose text changes are
      // written back.
      String escaped = escapeText(description, false);
      // For example open \(menu\) gives open \\(menu\\) with the flag off, but with the flag on it
      // equals the stored text, so the row is kept. say "x" differs from its stored text under
      // both flags, so it is written back as say \"x\".
      if (!escaped.equals(description) && !escapeText(description, true).equals(description))
      {
        ServiceLocator.getThreadUtils().updateStatementDetails(id, typeAttr, escaped, help);
        updated++;
      }
    }
    return updated;
  }

  /**
   * Returns the id of the first stored phrase of the given type that fits stepText, adding any
   * extracted value to parameters. Otherwise it inserts a new statement and returns its id, or -1.
   */
  public static int matchStep(int type,String stepText,Vector parameters)
  {
    if (stepText != null)
      stepText = stepText.replace("\"","'");
    
    Hashtable phrases = null;
    
    // type must be 1, 2 or 3. Any other value leaves phrases null, and phrases.keys() then throws.
    switch(type)
    {
      case 1:
      {
        phrases = givenPhrases;
        break;
      }
      case 2:
      {
        phrases = whenPhrases;
        break;
      }
      case 3:
      {
        phrases = thenPhrases;
        break;
      }
    }
    
    Integer phraseID = null;
    String phraseDescr = null;
    
    boolean found = false;
    
    // Each phrase is tried in turn: exact text, then a/b/c alternatives, then {string}, {int} and
    // {float}, and the first hit returns. Hashtable gives no defined enumeration order, so when
    // several phrases could fit, which one wins depends on that order.
    Enumeration enum0 = phrases.keys();
    
    while(enum0.hasMoreElements())
    {
      if(!found)
      {
        phraseID = (Integer) enum0.nextElement();
        // The exact test compares the step escaped with the flag on, the same form this method
        // inserts, so a step stored earlier by this method matches itself.
        phraseDescr = (String) phrases.get(phraseID);
        // for each known phrase of this type:

        //no params
        if(escapeText(stepText, true).equals(phraseDescr))
        {
          return phraseID;
        }
        else
        {
          // alternative values written as "a/b/c"
          String paramSet = null;
          
          Matcher m0 = Pattern.compile("\\S*\\/\\S*").matcher(phraseDescr);
          
          if(m0.find())
          {
            try
            {
              paramSet = m0.group(0);
            }
            catch(Exception e0)
            {
              e0.printStackTrace();
            }
          }

          if(paramSet!=null)
          {
            String[] parameterValueSet = paramSet.split("/");

            for(int k=0;k<parameterValueSet.length;k++)
            {
              // String.replace swaps every occurrence of paramSet, not only the first.
              found = stepText.equals(phraseDescr
                      .replace(paramSet, parameterValueSet[k]));
              if (found)
              {
                parameters.add(parameterValueSet[k]);
                return phraseID;
              }
            }
          }
          
          if(Pattern.compile("\\{string\\}").
              matcher(phraseDescr).find())
          {
            
            Pattern p = Pattern.compile(CTextUtils.
                escapeStringforRegex(phraseDescr)
                  .replace("\\{string\\}",                   
                      "(\"([^\"\\\\]*(\\\\.[^\"\\\\]*)*)\"" + 
                      "|'([^'\\\\]*(\\\\.[^'\\\\]*)*)')"));
            
            Matcher m = p.matcher(stepText);
            
            if(found=m.matches())
            {
              parameters.add(unquote(m.group(1)));
              
              return phraseID;
            }
          }

          if(Pattern.compile("\\{int\\}").
              matcher(phraseDescr).find())
          {
            Pattern p = Pattern.compile(CTextUtils.
                  escapeStringforRegex(phraseDescr).
                  replace("\\{int\\}","(-?\\d+)"));
            
            Matcher m = p.matcher(stepText);
            
            if(found=m.matches())
            {
              parameters.add(unquote(m.group(1)));
              
              return phraseID;
            }
          }

          if(Pattern.compile("\\{float\\}").
              matcher(phraseDescr).find())
          {
            // The lookahead demands a digit somewhere ahead of the value's start, and the exponent
            // accepts only an uppercase E. For example 2.5 and 1E5 both match.
            Pattern p = Pattern.compile(CTextUtils.
                  escapeStringforRegex(phraseDescr).
                    replace("\\{float\\}", 
                       "((?=.*\\d.*)[-+]?\\d*"+
                        "(?:\\.(?=\\d.*))?\\d*(?:\\d+[E][+-]?\\d+)?)"));
            
            Matcher m = p.matcher(stepText);
            
            if(found=m.matches())
            {
              parameters.add(unquote(m.group(1)));

              return phraseID;
            }
          }                
        }
      }
    }
    
    // no loaded phrase matched: store the step as a new statement of its type
    int stepId = ServiceLocator.getAttachmentManager()
            .insertStatement("" + type, escapeText(stepText, true), "");
    // The new statement is stored escaped with the flag on, the form the exact test compares
    // against. Nothing is added to parameters on this path, and a non-positive id from the insert
    // becomes -1.
    if(stepId>0)
    {
      return stepId;
    }
    
    return -1;    
  }
  
  /**
   * Passes the whole id list at once, with the test case id as a string. A count of zero or less
   * is only printed to stderr and nothing is thrown, so callers get no sign that linking failed.
   */
  public static void assignStatements(String testCaseId,Vector idList)
  {    
    int links = ServiceLocator.getAttachmentManager().replaceTestStatements(idList,testCaseId);
    if(links<=0)
      System.err.println("Couldn't assign statements to the test");
  }
  
  /**
   * Maps 1, 2 and 3 to the localized Given, When and Then terms, tracing at level 4 on entry. Any
   * other type is traced at level 3 and returns the fixed word Unknown, which is not looked up in
   * localiz.
   */
  public static String stepTypeName(short type, CLocalization localiz)
  {
    CTraceUtils.trace((short) 4, AppContext.logLevel, true,
        "[test node data]  ", "converting type " + type + " to string...");
    
    switch(type)
    {
      case 1:
        return localiz.getTerm("type.gherkin.statement.Given");
      case 2:
        return localiz.getTerm("type.gherkin.statement.When");
      case 3:
        return localiz.getTerm("type.gherkin.statement.Then");
    }
    
    CTraceUtils.trace((short) 3, AppContext.logLevel, true,
        "[node data     ]  ", "type not identified: " + type);
    
    return "Unknown";
  }  
}
