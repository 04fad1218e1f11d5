/*
 * Chained writer: each call forwards one token to a JsonSerializer over out and returns this. obj
 * with a body writes the braces around whatever the body writes, the body getting this object both
 * as receiver and as argument.
 */
package eu.velvevo.commons.syntax.json

/**
 * [IJsonSerial] writing JSON text into [out] (a new StringBuilder by default), through a
 * [JsonSerializer]. [out] is neither flushed nor closed.
 */
open class JsonSerial(val out: Appendable = StringBuilder()) : IJsonSerial {

  /**
   * Built once from out, so every call appends to the same text in call order.
   */
  protected val ser: IJsonSerializer = JsonSerializer(out)

  override fun k(key: CharSequence): IJsonSerial { ser.key(key); return this }

  override fun str(value: CharSequence?): IJsonSerial { ser.valString(value); return this }

  override fun num(value: Number?): IJsonSerial { ser.valNumber(value); return this }

  override fun bool(value: Boolean): IJsonSerial { ser.valBoolean(value); return this }

  override fun nuLL(): IJsonSerial { ser.valNull(); return this }

  override fun any(value: Any?): IJsonSerial { ser.`val`(value); return this }

  override fun obj(value: Map<*, *>?): IJsonSerial { ser.valObject(value); return this }

  override fun obj(body: IJsonSerial.(IJsonSerial) -> Unit): IJsonSerial {
    ser.startObject()
    this.body(this)
    ser.endObject()
    return this
  }

  override fun arr(value: Any?): IJsonSerial { ser.valArray(value); return this }
}
