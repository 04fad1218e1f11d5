package eu.velvevo.commons.syntax.json

/**
 * Kotlin friendly JSON writer: `json.obj { k("a").str("x"); k("b").num(1) }`. Each call writes
 * one key or one value and returns this writer; separators are written by the writer.
 */
interface IJsonSerial {

  /** Key of the next member of the current object; its value must follow. */
  fun k(key: CharSequence): IJsonSerial

  /** A string value; null writes null. */
  fun str(value: CharSequence?): IJsonSerial

  /** A number value; null writes null. */
  fun num(value: Number?): IJsonSerial

  /**
   * A boolean value. The parameter is not nullable, unlike those of str and num.
   */
  fun bool(value: Boolean): IJsonSerial

  /** A null value. */
  fun nuLL(): IJsonSerial

  /** Any value, written as [IJsonSerializer.val] writes it. */
  fun any(value: Any?): IJsonSerial

  /** An object with the entries of [value]; null writes null. */
  fun obj(value: Map<*, *>?): IJsonSerial

  /**
   * An object whose members are written by [body], which gets this writer both as receiver and as
   * parameter.
   */
  fun obj(body: IJsonSerial.(IJsonSerial) -> Unit): IJsonSerial

  /** An array of the items of [value]: an Iterable, an Iterator or an array; null writes null. */
  fun arr(value: Any?): IJsonSerial
}

/**
 * Writes the member [key] with the string [value], or nothing when [value] is null.
 */
fun IJsonSerial.kStr(key: CharSequence, value: CharSequence?) {
  // The key is written only together with its value, so a null value leaves no key without value
  // in the object.
  if (value != null) k(key).str(value)
}
