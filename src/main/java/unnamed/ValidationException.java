/*
 * Collects field errors and warnings as (field, message) pairs, so one checking pass can report
 * every problem at once. Callers throw it only when either count is nonzero, and mergeFrom appends
 * the pairs of another instance.
 */
package unnamed;

import java.util.Vector;

public final class ValidationException
  extends Exception
{
  private Vector errors;
  private Vector warnings;
  
  public ValidationException(String message)
  {
    super(message);
    
    errors = new Vector();
    warnings = new Vector();
  }
  
  public final void addError(String field, String error)
  {
    // A blank field name drops the error, so it neither counts nor blocks a connect.
    if (!StringUtil3.isWhitespaceOnly(field)) {
      errors.addElement(new String[] { field, error });
    }
  }
  
  public final void addWarning(String field, String error)
  {
    if (!StringUtil3.isWhitespaceOnly(field))
    {
      // A whitespace-only warning message is stored as an empty string, while errors keep their
      // message unchanged.
      if (StringUtil3.isWhitespaceOnly(error)) {
        error = "";
      }
      warnings.addElement(new String[] { field, error });
    }
  }
  
  public final int getErrorCount()
  {
    return errors.size();
  }
  
  public final int getWarningCount()
  {
    return warnings.size();
  }
  
  public final String getErrorDetail(int i)
  {
    // Index 1 of the pair is the message; index 0 holds the field name, which has no getter here.
    return ((String[])errors.elementAt(i))[1];
  }
  
  public final String getWarningDetail(int i)
  {
    return ((String[])warnings.elementAt(i))[1];
  }
  
  public final void mergeFrom(ValidationException exception)
  {
    // Pairs are appended in order after the existing ones, and the same arrays are shared between
    // both instances.
    for (int i = 0; i < exception.errors.size(); i++) {
      errors.addElement(exception.errors.elementAt(i));
    }
    for (int i = 0; i < exception.warnings.size(); i++) {
      warnings.addElement(exception.warnings.elementAt(i));
    }
  }
}
