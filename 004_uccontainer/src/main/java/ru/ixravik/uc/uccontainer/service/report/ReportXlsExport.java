/*
 * Writes a list of report rows into one new sheet of a caller-supplied POI workbook and saves the
 * workbook to a file. exportToExcel builds a shared map of named cell styles once, writes a bold
 * bordered header row of 17 titles, then hands each list entry to writeRow, which fills 17 cells
 * in the same column order. Two of those cells can become file hyperlinks whose targets join a
 * storage or archive root from appSettingsService with the row's directory and file name. Write
 * failures and settings failures are rethrown wrapped in ExportToXslException.
 */
package ru.ixravik.uc.uccontainer.service.report;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.exception.ArchiveSettingException;
import ru.ixravik.uc.uccontainer.exception.ExportToXslException;
import ru.ixravik.uc.uccontainer.model.dto.ui.ReportUiDto;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;

public class ReportXlsExport {
    private static final Logger log = LoggerFactory.getLogger(ReportXlsExport.class);

    /**
     * Keys into the map returned by createStyles; writeRow and exportToExcel look styles up by
     * these names.
     */
    private static final String HEADER_STYLE = "header_style";
    private static final String HEADER_ITALIC_STYLE = "header_italic_style";
    private static final String HLINK_STYLE = "hlink_style";
    private static final String REGULAR_LEFT_STYLE = "regular_left_style";
    private static final String DATE_TIME_STYLE = "date_time_style";
    private static final String DATE_STYLE = "date_style";
    private static final String INCOMING_FILES = "incoming_files";

    /**
     * Source of the storage and archive root paths; writeRow reads it for every row, so it must be
     * set before exporting a non-empty list.
     */
    AppSettingsService appSettingsService;

    /**
     * The caller owns the workbook and this method does not close it; each call adds another
     * sheet, so reusing one workbook across calls yields several sheets. withReceipt is passed on
     * as writeRow's withTpkgOut flag.
     */
    protected void exportToExcel(Workbook workbook, List<ReportUiDto> reportList, Path filePath, boolean withOes, boolean withReceipt) throws ExportToXslException {
        Sheet sheet = workbook.createSheet();
        Map<String, CellStyle> styles = createStyles(workbook);

        // Create header
        Row headerRow = sheet.createRow(0);
        // POI row height is in twentieths of a point, so 500 gives a 25-point header row.
        headerRow.setHeight((short)500);

        String[] columnHeaders = new String[] { "Код ЭС", "Имя ЭС", "Статус", "Расширение",
                "Дата и время отправки", "Дата и время формирования", "Рег №/ № филиала",
                "Отчетная дата", "GUID ЭС", "Имя упаковки", "Статус упаковки", "GUID упаковки",
                "Регистрационный номер СПС Декарт", "Наименование документа",
                "Дата изменения", "Код организации", "Исполнитель"};

        // Each column is auto-sized while only the header exists, so widths fit the titles rather
        // than the data written later.
        for (int i = 0; i < columnHeaders.length; i++) {
            Cell cell = headerRow.createCell(i);
            cell.setCellValue(columnHeaders[i]);
            cell.setCellStyle(styles.get(HEADER_STYLE));
            sheet.autoSizeColumn(i);
        }

        // Data rows start one below the header: the report at list index 2 goes to sheet row 3. An
        // empty list leaves just the header.
        for (int rowNum = 0; rowNum < reportList.size(); rowNum++) {
            ReportUiDto reportUiDto = reportList.get(rowNum);
            Row currentRow = sheet.createRow(rowNum + 1);
            writeRow(reportUiDto, currentRow, styles, withOes, withReceipt);
        }

        // Freezes everything above row 1, keeping the header visible while scrolling; no columns
        // are frozen.
        sheet.createFreezePane(0, 1);

        // try-with-resources closes the stream even when writing fails, and the IOException is
        // wrapped.
        try (FileOutputStream outFile = new FileOutputStream(filePath.toString())) {
            workbook.write(outFile);
        } catch (IOException e) {
            throw new ExportToXslException(e);
        }
    }

    /**
     * Fills one sheet row. A separate XSSFWorkbook is opened only to obtain a CreationHelper for
     * making hyperlinks, and is closed when the row is done; an IOException from that close is
     * wrapped too.
     */
    private void writeRow(ReportUiDto reportUiDto, Row row, Map<String, CellStyle> styles, boolean withOes, boolean withTpkgOut)
            throws ExportToXslException {
        try (Workbook wb = new XSSFWorkbook()) {
            CreationHelper createHelper = wb.getCreationHelper();

                CellStyle excelStyle;
                excelStyle = styles.get(REGULAR_LEFT_STYLE);
                Cell cell;
                // col advances after every createCell, so cell order must match columnHeaders
                // exactly; adding a column means changing both places.
                int col = 0;
                cell = row.createCell(col++);
                cell.setCellValue(reportUiDto.getCodeEs());
                cell.setCellStyle(excelStyle);

                //Имя ЭС будет с привязкой ссылкой
                cell = row.createCell(col++);
                // Any non-zero archived value selects the archive root, zero selects the storage
                // root. The root is fetched for every row even when no link is made, so a settings
                // failure aborts the whole export regardless of the link flags.
                boolean isReportArchived = reportUiDto.getArchived() != 0;
                String storePath = isReportArchived ? appSettingsService.getArchivePath().toString() : appSettingsService.getStoragePath().toString();
                // A link is made only when the flag is on and both directory and file name contain
                // non-whitespace text. For root /data/store, dir in and name my report.xml, the
                // address becomes /data/store/in/my report.xml, then
                // /data/store/in/my%20report.xml after encoding.
                if (withOes && StringUtils.hasText(reportUiDto.getFileDir()) && StringUtils.hasText(reportUiDto.getFileName())) {
                    Hyperlink link = createHelper.createHyperlink(HyperlinkType.FILE);
                    Path filePath = Path.of(storePath, reportUiDto.getFileDir(), reportUiDto.getFileName());
                    link.setAddress(encodePath(filePath.toString()));
                    cell.setHyperlink(link);
                    cell.setCellStyle(styles.get(HLINK_STYLE));
                } else {
                    cell.setCellStyle(excelStyle);
                }
                // The file name is shown whether or not a link was attached.
                cell.setCellValue(reportUiDto.getFileName());

                cell = row.createCell(col++);
                cell.setCellValue(reportUiDto.getReportStatus());
                cell.setCellStyle(excelStyle);

                cell = row.createCell(col++);
                cell.setCellValue(reportUiDto.getPluginName());
                cell.setCellStyle(excelStyle);

                // Date-time cells get the dd.MM.yyyy HH:mm:ss format, which only affects how
                // numeric or date values are displayed.
                cell = row.createCell(col++);
                cell.setCellValue(reportUiDto.getSendDate());
                cell.setCellStyle(styles.get(DATE_TIME_STYLE));

                cell = row.createCell(col++);
                cell.setCellValue(reportUiDto.getFormDate());
                cell.setCellStyle(styles.get(DATE_TIME_STYLE));

                cell = row.createCell(col++);
                cell.setCellValue(reportUiDto.getRegistrationNumber());
                cell.setCellStyle(excelStyle);

                cell = row.createCell(col++);
                cell.setCellValue(reportUiDto.getReportDate());
                cell.setCellStyle(styles.get(DATE_STYLE));

                cell = row.createCell(col++);
                cell.setCellValue(reportUiDto.getGuid());
                cell.setCellStyle(excelStyle);

                cell = row.createCell(col++);
                // Same rule as the report file link, but for the package directory and file name,
                // resolved under the same root the report's archived flag chose.
                if (withTpkgOut && StringUtils.hasText(reportUiDto.getTpkgOutDirName()) && StringUtils.hasText(reportUiDto.getTpkgOutFileName())) {
                    Hyperlink link = createHelper.createHyperlink(HyperlinkType.FILE);
                    Path filePath = Path.of(storePath, reportUiDto.getTpkgOutDirName(), reportUiDto.getTpkgOutFileName());
                    link.setAddress(encodePath(filePath.toString()));
                    cell.setHyperlink(link);
                    cell.setCellStyle(styles.get(HLINK_STYLE));
                } else {
                    cell.setCellStyle(excelStyle);
                }
                cell.setCellValue(reportUiDto.getTpkgOutFileName());

                cell = row.createCell(col++);
                cell.setCellValue(reportUiDto.getTpkgOutStateName());
                cell.setCellStyle(excelStyle);

                cell = row.createCell(col++);
                cell.setCellValue(reportUiDto.getTpkgOutGuid());
                cell.setCellStyle(excelStyle);

                cell = row.createCell(col++);
                cell.setCellValue(reportUiDto.getRegNum());
                cell.setCellStyle(excelStyle);

                cell = row.createCell(col++);
                cell.setCellValue(reportUiDto.getRepName());
                cell.setCellStyle(excelStyle);

                cell = row.createCell(col++);
                cell.setCellValue(reportUiDto.getEditDate());
                cell.setCellStyle(styles.get(DATE_TIME_STYLE));

                cell = row.createCell(col++);
                cell.setCellValue(reportUiDto.getBic());
                cell.setCellStyle(excelStyle);

                cell = row.createCell(col++);
                cell.setCellValue(reportUiDto.getUserName());
                cell.setCellStyle(excelStyle);
        } catch (IOException | ArchiveSettingException e) {
            throw new ExportToXslException(e);
        }
    }

    /**
     * Turns backslashes into forward slashes and spaces into %20; every other character passes
     * through unchanged, so C:\data\my file.xml becomes C:/data/my%20file.xml.
     */
    private String encodePath(String path){
        path = path.replace("\\", "/");
        path = path.replace(" ", "%20");
        return path;
    }

    /**
     * Styles are created in the workbook that owns the cells and built once per export, then
     * shared by every cell instead of being made per cell. All fonts are 12-point Times New Roman.
     */
    private Map<String, CellStyle> createStyles(Workbook wb) {
        Map<String, CellStyle> styles = new HashMap<>();
        Font font = wb.createFont();
        font.setFontHeightInPoints((short)12);
        font.setFontName("Times New Roman");

        Font headerFont = wb.createFont();
        headerFont.setBold(true);
        headerFont.setFontHeightInPoints((short)12);
        headerFont.setFontName("Times New Roman");

        CellStyle headerStyle = createBorderedStyle(wb);
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        // The solid fill pattern is what makes the white foreground colour actually paint the
        // header background.
        headerStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headerStyle.setFont(headerFont);
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        styles.put(HEADER_STYLE, headerStyle);

        Font headerItalicFont = wb.createFont();
        headerItalicFont.setBold(true);
        headerItalicFont.setItalic(true);
        headerItalicFont.setFontHeightInPoints((short)12);
        headerItalicFont.setFontName("Times New Roman");

        CellStyle headerItalicStyle = createBorderedStyle(wb);
        headerItalicStyle.setAlignment(HorizontalAlignment.CENTER);
        headerItalicStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
        headerItalicStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headerItalicStyle.setFont(headerItalicFont);
        headerItalicStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        styles.put(HEADER_ITALIC_STYLE, headerItalicStyle);

        CellStyle regularCellStyle = wb.createCellStyle();
        regularCellStyle.setAlignment(HorizontalAlignment.LEFT);
        regularCellStyle.setFont(font);
        styles.put(REGULAR_LEFT_STYLE, regularCellStyle);

        CellStyle leftDateTimeStyle = wb.createCellStyle();
        leftDateTimeStyle.setAlignment(HorizontalAlignment.LEFT);
        // getFormat returns the index for the pattern, registering it in the workbook if it is
        // new; one DataFormat serves both date styles.
        DataFormat df = wb.createDataFormat();
        leftDateTimeStyle.setDataFormat(df.getFormat("dd.MM.yyyy HH:mm:ss"));
        leftDateTimeStyle.setFont(font);
        styles.put(DATE_TIME_STYLE, leftDateTimeStyle);

        CellStyle leftDateStyle = wb.createCellStyle();
        leftDateStyle.setAlignment(HorizontalAlignment.LEFT);
        leftDateStyle.setDataFormat(df.getFormat("dd.MM.yyyy"));
        leftDateStyle.setFont(font);
        styles.put(DATE_STYLE, leftDateStyle);

        Font hlinkFont = wb.createFont();
        // Underline value 1 is POI's single underline.
        hlinkFont.setUnderline((byte) 1);
        hlinkFont.setColor(IndexedColors.BLUE.getIndex());
        hlinkFont.setFontHeightInPoints((short)12);
        hlinkFont.setFontName("Times New Roman");

        // Unlike the header styles, the link style sets no border or alignment, only the blue
        // underlined font.
        CellStyle hlinkStyle = wb.createCellStyle();
        hlinkStyle.setFont(hlinkFont);
        styles.put(HLINK_STYLE, hlinkStyle);

        return styles;
    }

    /**
     * Returns a new style with thin black borders on all four sides; a fresh object each call lets
     * the two header styles be changed independently.
     */
    private CellStyle createBorderedStyle(Workbook wb){
        BorderStyle thin = BorderStyle.THIN;
        short black = IndexedColors.BLACK.getIndex();

        CellStyle style = wb.createCellStyle();
        style.setBorderRight(thin);
        style.setRightBorderColor(black);
        style.setBorderBottom(thin);
        style.setBottomBorderColor(black);
        style.setBorderLeft(thin);
        style.setLeftBorderColor(black);
        style.setBorderTop(thin);
        style.setTopBorderColor(black);
        return style;
    }
}
