<?xml version="1.0" encoding="UTF-8"?>
<!-- Used by XMLParserUtil for <?xinclude?>: copies the children of the wrapping "root" element, so
     the included nodes take the place of the instruction. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="root">
    <xsl:copy-of select="node()"/>
  </xsl:template>
</xsl:stylesheet>
