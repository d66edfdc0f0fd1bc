<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:include href="email_Lib.xslt"/>
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/properties">
		<xsl:call-template name="page">
			<xsl:with-param name="title">Defect created</xsl:with-param>
			<xsl:with-param name="content">
				<p>[<xsl:value-of select="id"/>] <xsl:value-of select="name"/> (<xsl:value-of select="date"/>)</p>
				<p>Reporter: <xsl:value-of select="reporter/@name"/></p>
				<p>Assigned to: <xsl:for-each select="assignedTo"><xsl:value-of select="@name"/><xsl:text> </xsl:text></xsl:for-each></p>
				<div><xsl:copy-of select="description/node()"/></div>
			</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
