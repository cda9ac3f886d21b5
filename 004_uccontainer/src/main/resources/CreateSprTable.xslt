<?xml version="1.0" encoding="UTF-8"?>
<!-- Makes the DDL of a classifier's data table from its schema.xsd: the named complexType is the row
     (its name is the table's name in uncl_nsi, as table_name in spr_info.xml), each element of its
     sequence is a column; xs:date gives date, numeric XSD types give numeric, all else varchar.
     id (numeric, from the table's own sequence, so that the row SQL can cast to its type) and to_id_nsi
     (the uncl_nsi.nsi record) are added. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xs="http://www.w3.org/2001/XMLSchema">
    <xsl:output method="text" encoding="UTF-8"/>
    <xsl:template match="/">
        <xsl:variable name="row" select="//xs:complexType[@name][1]"/>
        <xsl:variable name="t" select="concat('uncl_nsi.', translate($row/@name, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz'))"/>
        <xsl:value-of select="concat('create sequence if not exists ', $t, '_id_seq; create table ', $t,
                ' (id numeric default nextval(', &quot;'&quot;, $t, '_id_seq', &quot;'&quot;, ') primary key, to_id_nsi int8')"/>
        <xsl:for-each select="$row//xs:element[@name]">
            <xsl:variable name="t" select="substring-after(concat(':', @type, .//xs:restriction/@base), ':')"/>
            <xsl:text>, </xsl:text>
            <xsl:value-of select="translate(@name, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')"/>
            <xsl:choose>
                <xsl:when test="contains($t, 'date')"> date</xsl:when>
                <xsl:when test="contains($t, 'decimal') or contains($t, 'int') or contains($t, 'long')
                                or contains($t, 'double') or contains($t, 'float') or contains($t, 'short')"> numeric</xsl:when>
                <xsl:otherwise> varchar</xsl:otherwise>
            </xsl:choose>
        </xsl:for-each>
        <xsl:value-of select="concat('); alter sequence ', $t, '_id_seq owned by ', $t, '.id')"/>
    </xsl:template>
</xsl:stylesheet>
