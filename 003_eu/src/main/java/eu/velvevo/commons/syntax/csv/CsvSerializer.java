/*
 * Writes CSV rows to an Appendable one value at a time. Each val* call writes the field separator
 * first, except for the first field of a line, which is tracked by fIsStartingNewLine. It then
 * writes the value, quoted with fFieldEscaper when required, and newLine ends the row. Numbers and
 * dates pass through a NumberFormat and a DateFormat that are created for the default locale the
 * first time they are needed. Setters return this so calls can be chained.
 */
package eu.velvevo.commons.syntax.csv;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.Date;

public class CsvSerializer{

  /**
   * Doubles each escaper char without adding the surrounding escapers; for example a"b becomes
   * a""b.
   */
  public static void writeEscapedCsvChars(CharSequence pChars, Appendable pAppendable, char pFieldEscaper) throws IOException{
    for(int i = 0; i < pChars.length(); i++){
      char vChar = pChars.charAt(i);
      if(vChar == pFieldEscaper) pAppendable.append(pFieldEscaper);
      pAppendable.append(vChar);
    }
  }

  protected static FieldPosition sUnusedFieldPostion = new FieldPosition(0);

  protected Appendable fAppendable;
  protected char fFieldEscaper = '"';
  /**
   * Comma unless the default locale uses a comma as decimal or grouping separator, in which case
   * semicolon; a locale with decimal ',' gives ';'.
   */
  protected char fFieldSeparator = (DecimalFormatSymbols.getInstance().getDecimalSeparator() != ',' && DecimalFormatSymbols.getInstance().getGroupingSeparator() != ',') ? ',' : ';';
  protected String fLineSeparator = "\r\n";

  /**
   * False means every string field is quoted.
   */
  protected boolean fEscapeOnlyIfNeeded = false;
  protected NumberFormat fNumberFormat;
  protected DateFormat fDateFormat;

  /**
   * True until the first field of a line is written, so that field gets no separator before it.
   */
  protected boolean fIsStartingNewLine = true;

  public CsvSerializer(){
    fAppendable = new StringBuilder();
  }

  public CsvSerializer(Appendable pAppendable){
    fAppendable = pAppendable;
  }

  public char getFieldSeparator(){
    return fFieldSeparator;
  }

  public CsvSerializer setFieldSeparator(char pSeparator){
    fFieldSeparator = pSeparator;
    return this;
  }

  public String getLineSeparator(){
    return fLineSeparator;
  }

  public CsvSerializer setLineSeparator(String pLineSeparator){
    fLineSeparator = pLineSeparator;
    return this;
  }

  public char getFieldEscaper(){
    return fFieldEscaper;
  }

  public CsvSerializer setFieldEscaper(char pFieldEscaper){
    fFieldEscaper = pFieldEscaper;
    return this;
  }

  public boolean isEscapeOnlyIfNeeded(){
    return fEscapeOnlyIfNeeded;
  }

  public CsvSerializer setEscapeOnlyIfNeeded(boolean pEscapeOnlyIfNeeded){
    fEscapeOnlyIfNeeded = pEscapeOnlyIfNeeded;
    return this;
  }

  public NumberFormat getNumberFormat(){
    if(fNumberFormat == null) fNumberFormat = NumberFormat.getNumberInstance();
    return fNumberFormat;
  }

  public CsvSerializer setNumberFormat(NumberFormat pNumberFormat){
    fNumberFormat = pNumberFormat;
    return this;
  }

  public DateFormat getDateFormat(){
    if(fDateFormat == null) fDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    return fDateFormat;
  }

  public CsvSerializer setDateFormat(DateFormat pDateFormat){
    fDateFormat = pDateFormat;
    return this;
  }

  public Appendable getAppendable(){
    return fAppendable;
  }

  public CsvSerializer setAppendable(Appendable pAppendable){
    // Reset clears the line-start state, so output to the new appendable starts on a fresh line.
    this.reset();
    fAppendable = pAppendable;
    return this;
  }

  /**
   * Checked in order: null gives an empty field, then Number, Date and CharSequence, and any other
   * object goes through its toString.
   */
  public CsvSerializer val(Object pValue) throws Exception{
    if(pValue == null) valNull();
    else if(pValue instanceof Number) valNum((Number)pValue);
    else if(pValue instanceof Date) valDate((Date)pValue);
    else if(pValue instanceof CharSequence) valString((CharSequence)pValue);
    else valString(pValue.toString());
    return this;
  }

  public CsvSerializer valString(CharSequence pValue) throws Exception{
    this.writeFieldSeparator();
    // A null string still writes the separator, so column positions are kept.
    if(pValue != null){
      if(isEscapeStringNeeded(pValue)) writeCsvField(pValue);
      else fAppendable.append(pValue);
    }
    return this;
  }

  public CsvSerializer valNum(Number pValue) throws Exception{
    this.writeFieldSeparator();
    // A number is quoted only when its decimal separator equals the field separator.
    if(this.isEscapeNumberNeeded()) writeCsvField(getNumberFormat().format(pValue));
    else fAppendable.append(getNumberFormat().format(pValue));
    return this;
  }

  public CsvSerializer valDate(Date pValue) throws Exception{
    return valString(getDateFormat().format(pValue));
  }

  public CsvSerializer valDate(Long pValue) throws Exception{
    return valString(getDateFormat().format(new Date(pValue)));
  }

  public CsvSerializer valDate(long pValue) throws Exception{
    return valString(getDateFormat().format(new Date(pValue)));
  }

  /**
   * Writes only the separator, giving an empty field.
   */
  public CsvSerializer valNull() throws Exception{
    this.writeFieldSeparator();
    return this;
  }

  public CsvSerializer newLine() throws Exception{
    fAppendable.append(fLineSeparator);
    fIsStartingNewLine = true;
    return this;
  }

  /**
   * Leaves fAppendable null, so setAppendable must be called before writing again.
   */
  public void reset(){
    fIsStartingNewLine = true;
    fAppendable = null;
  }

  /**
   * Formats are cloned so the copy does not share mutable DateFormat or NumberFormat instances;
   * the copy writes to its own new StringBuilder.
   */
  public CsvSerializer cloneSerializer(){
    CsvSerializer vResult = new CsvSerializer().setDateFormat(fDateFormat).setEscapeOnlyIfNeeded(fEscapeOnlyIfNeeded).setFieldSeparator(fFieldSeparator).setLineSeparator(fLineSeparator);
    if(fNumberFormat != null) vResult.setNumberFormat((NumberFormat)fNumberFormat.clone());
    if(fDateFormat != null) vResult.setDateFormat((DateFormat)fDateFormat.clone());
    return vResult;
  }

  protected void writeFieldSeparator() throws IOException{
    if(fIsStartingNewLine) fIsStartingNewLine = false;
    else fAppendable.append(fFieldSeparator);
  }

  protected void writeCsvField(CharSequence pChars) throws IOException{
    fAppendable.append(fFieldEscaper);
    writeEscapedCsvChars(pChars, fAppendable, fFieldEscaper);
    fAppendable.append(fFieldEscaper);
  }

  /**
   * When quoting only if needed, quotes a value that contains the escaper, the field separator or
   * any char of the line separator; with "\r\n", a lone CR or LF is enough.
   */
  protected boolean isEscapeStringNeeded(CharSequence pChars){
    if(!fEscapeOnlyIfNeeded) return true;
    for(int i = 0; i < pChars.length(); i++){
      char vChar = pChars.charAt(i);
      if(vChar == fFieldEscaper) return true;
      if(vChar == fFieldSeparator) return true;
      for(int j = 0; j < fLineSeparator.length(); j++){
        if(vChar == fLineSeparator.charAt(j)) return true;
      }
    }
    return false;
  }

  protected boolean isEscapeNumberNeeded(){
    NumberFormat vNumberFormat = getNumberFormat();
    // Formats that parse integers only are never quoted.
    if(vNumberFormat.isParseIntegerOnly()) return false;
    return ((DecimalFormat)vNumberFormat).getDecimalFormatSymbols().getDecimalSeparator() == fFieldSeparator;
  }
}
