<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:include href="email_Lib.xslt"/>
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/properties">
		<xsl:call-template name="page">
			<xsl:with-param name="title">Test modified</xsl:with-param>
			<xsl:with-param name="content">
				<p>[<xsl:value-of select="id"/>] <xsl:value-of select="name"/>: <xsl:value-of select="modifier"/> (<xsl:value-of select="date"/>)</p>
				<ul><xsl:for-each select="change"><li><xsl:value-of select="."/></li></xsl:for-each></ul>
			</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
