<?xml version="1.0" encoding="UTF-8"?>
<!-- Normalization of an XML file before its canonicalization (TransportPackageUtils.normalizeXml), in its plainest form: the document copied as it is, without the whitespace-only text between elements. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" indent="no"/>
    <xsl:strip-space elements="*"/>
    <xsl:template match="@*|node()">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
