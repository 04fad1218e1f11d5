/*
 * Rewrites the text of Ant resources in place by applying one regular-expression replace-all to
 * each of them. Resources are collected through add() into one cached collection. When the task
 * runs, it reads each eligible resource as UTF-8, replaces every match and writes the result back
 * through the same source node. Once any collection has been added, a pattern and a replacement
 * must be set. The flags are parsed by Ant's RegexpUtil. A failure on one resource is logged at
 * error level, and the task moves on to the next resource.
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
 * A task replacing all matches of a pattern in the content of resources
 */
class ReplaceAllTask() : Task() {
  /**
   * the resources in which to replace
   */
  private var resources: Resources? = null

  private var pattern: String? = null

  private var replacement: String? = null

  private var flags: String? = null

  fun setPattern(pattern: String?) {
    this.pattern = pattern
  }

  fun setReplacement(replacement: String?) {
    this.replacement = replacement
  }

  fun setFlags(flags: String?) {
    this.flags = flags
  }

  /**
   * With no collection added, the task falls back to the base Task behaviour and returns before
   * the pattern or replacement are checked, so neither is required in that case.
   */
  override fun execute() {
    val resources = this.resources
    if (resources == null) {
      super.execute()
      return
    }
    val pattern = this.pattern ?: throw BuildException("No pattern")
    val replacement = this.replacement ?: throw BuildException("No replacement")
    val flags = RegexpUtil.asOptions(this.flags)
    val regexp = Pattern.compile(pattern, flags)
    for (res in resources) {
      // Each resource must be an AntResourceSrcNode. A cast failure happens outside the try below,
      // so it ends the task instead of being logged.
      val srcNode = (res as AntResourceSrcNode).getSrcNode()
      // Only nodes whose content status equals 1 are processed; all others are skipped without a
      // log entry.
      if (srcNode.getContentStatus() == 1) {
        try {
          log("replaceAll on '${srcNode.getSrcUri()}'", Project.MSG_INFO)
          // Int.MAX_VALUE sets no practical size limit on the read. A null buffer becomes an
          // exception, which the catch below logs.
          val targetSrcBuff = SrcFeatureStreams.getAsCharBuffer(srcNode as ISrcContent, "UTF-8", Int.Companion.MAX_VALUE)
            ?: throw LogMgr.newException("File '%s' is not found", srcNode.getSrcUri())
          // The replacement uses Java regex syntax, so $1 refers to a group. For example, pattern
          // "a(b)" with replacement "[$1]" turns "xaby" into "x[b]y". toByteArray() encodes as
          // UTF-8, which matches the read.
          SrcFeatureStreams.writeFrom(srcNode, ByteArrayInputStream(regexp.matcher(targetSrcBuff).replaceAll(replacement).toByteArray()))
        } catch (e: Exception) {
          // The failing URI is attached to the exception's message and logged, and the loop
          // continues.
          LogMgr.addMessage(e, "Unable to replaceAll in '%s'", null, srcNode.getSrcUri())
          log(LogMgr.getMessage(e).readAsTextFormat(true), Project.MSG_ERR)
        }
      }
    }
  }

  /**
   * Add a ResourceCollection.
   *
   * @param pRc
   *          the ResourceCollection to add.
   */
  fun add(pRc: ResourceCollection?) {
    // A null collection is ignored. The shared Resources is created on first use with caching on,
    // so its contents are gathered only once.
    if (pRc == null) return
    var resources = this.resources
    if (resources == null) {
      resources = Resources()
      resources.setCache(true)
      this.resources = resources
    }
    resources.add(pRc)
  }
}
