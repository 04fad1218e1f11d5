/*
 * Runs a regular-expression replacement over the nested resources and rewrites each one's content
 * in place as UTF-8. Ant calls the setters and add before execute. Execute compiles the pattern
 * once, then reads, replaces and writes back each resource in turn.
 */
package com.velvevo.m.co.ant

import com.velvevo.src.ISrcContent
import com.velvevo.src.feature.streams.SrcFeatureStreams

import eu.velvevo.commons.log.LogMgr

import java.io.ByteArrayInputStream
import java.util.regex.Pattern

import org.apache.tools.ant.BuildException
import org.apache.tools.ant.Project
import org.apache.tools.ant.Task
import org.apache.tools.ant.types.ResourceCollection
import org.apache.tools.ant.types.resources.Resources
import org.apache.tools.ant.util.regexp.RegexpUtil

/**
 * Ant task for treating regex replacement on updatable resources.
 */
class ReplaceAllTask : Task() {
  private var pattern: String? = null
  private var replacement: String? = null
  private var flags: String? = null

  private var resources: Resources? = null
  override fun execute() {
    // With no nested resources, the task runs only Ant's default execute and returns before
    // pattern or replacement are checked.
    val pNoOp = resources ?: run {
      super.execute()
      return
    }
    val pPattern = pattern ?: throw BuildException("No pattern")
    val pReplacement = replacement ?: throw BuildException("No replacement")
    val bFlags = RegexpUtil.asOptions(flags)
    val regexp = Pattern.compile(pPattern, bFlags)
    for (iRes in pNoOp) {
      val aSrcNode = (iRes as AntResourceSrcNode).srcNode
      // Only nodes whose contentStatus is 1 are processed; other nodes are skipped without a log
      // line.
      if (aSrcNode.contentStatus == 1) {
        try {
          log("replaceAll on '${aSrcNode.srcUri}'", Project.MSG_INFO);
          val dTargetSrcBuff = SrcFeatureStreams.getAsCharBuffer(aSrcNode as ISrcContent, "UTF-8", Int.MAX_VALUE) ?: throw LogMgr.newException("File '%s' is not found", aSrcNode.srcUri)
          // The whole content is held in memory, and Matcher.replaceAll treats $n in the
          // replacement as a group reference.
          SrcFeatureStreams.writeFrom(aSrcNode as ISrcContent, ByteArrayInputStream(regexp.matcher(dTargetSrcBuff).replaceAll(pReplacement).toByteArray(Charsets.UTF_8)))
        } catch (e: Exception) {
          // A failure on one resource is logged as an error and the loop goes on with the next
          // resource, so the build does not fail.
          LogMgr.addMessage(e, "Unable to replaceAll in '%s'", null, aSrcNode.srcUri);
          log(LogMgr.getMessage(e).readAsTextFormat(true), Project.MSG_ERR);
        }
      }
    }
  }

// Ant attributes
  fun setPattern(pPattern: String?) {
    pattern = pPattern
  }

  fun setReplacement(pReplacement: String?) {
    replacement = pReplacement
  }

  fun setFlags(pFlags: String?) {
    flags = pFlags
  }

  fun add(pRc: ResourceCollection?) {
    if (pRc == null) return
    // The collection is created on the first add with caching on, and later collections are
    // appended to it.
    if (resources == null) resources = Resources().also { it.setCache(true) }
    resources!!.add(pRc)
  }
}
