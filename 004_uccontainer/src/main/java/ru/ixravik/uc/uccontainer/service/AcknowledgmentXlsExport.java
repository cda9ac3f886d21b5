/*
 * Writes acknowledgment data into an Excel sheet of a caller-supplied POI workbook and saves that
 * workbook to a file path. Each of the two protected entry points builds a fresh style map on the
 * workbook, writes a bold header row, fills one data row per DTO through a private row writer,
 * freezes the header row and writes the whole workbook to disk. The consolidated export can nest a
 * sub-header and one row per receipt under each acknowledgment. The full export flattens the OES,
 * transport container and three receipts into one wide row. When asked, file-name cells get FILE
 * hyperlinks under the storage root from AppSettingsService, with paths normalized by encodePath.
 */
package ru.ixravik.uc.uccontainer.service;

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

import ru.ixravik.uc.uccontainer.exception.ExportToXslException;
import ru.ixravik.uc.uccontainer.model.dto.AcknowledgmentConsolidatedDto;
import ru.ixravik.uc.uccontainer.model.dto.AcknowledgmentFullDto;
import ru.ixravik.uc.uccontainer.model.dto.ReceiptDto;

public class AcknowledgmentXlsExport {

    private static final Logger log = LoggerFactory.getLogger(AcknowledgmentXlsExport.class);
    /**
     * Keys into the map built by createStyles; the row writers look styles up by these names, so a
     * renamed key must match in both places.
     */
    private static final String HEADER_STYLE = "header_style";
    private static final String HEADER_ITALIC_STYLE = "header_italic_style";
    private static final String HLINK_STYLE = "hlink_style";
    private static final String REGULAR_LEFT_STYLE = "regular_left_style";
    private static final String DATE_TIME_STYLE = "date_time_style";
    private static final String DATE_STYLE = "date_style";
    /**
     * Subfolder under the outgoing directory where the OES file itself is linked; the transport
     * container file is linked one level above it.
     */
    private static final String INCOMING_FILES = "incoming_files";

    /**
     * Gives the storage root for every hyperlink path; it is read only when withOes or withReceipt
     * is true.
     */
    AppSettingsService appSettingsService;

    /**
     * Adds a new sheet, so calling it twice on one workbook gives two sheets in the saved file;
     * any IOException from writing is rethrown as ExportToXslException.
     */
    protected  void exportToExcelAcknConsolidated(Workbook workbook, List<AcknowledgmentConsolidatedDto> acknConsDtos, Path filePath,
                                                  boolean withOes, boolean withReceipt, boolean ignoreReceiptRows) throws ExportToXslException {

        Sheet sheet = workbook.createSheet();
        // Styles must come from the same workbook that owns the cells, so they are built here on
        // the passed workbook on every call.
        Map<String, CellStyle> styles = createStyles(workbook);

        // Шапка таблицы
        Row headerRow = sheet.createRow(0);
        // Row height is in twentieths of a point, so 500 gives a 25-point header row.
        headerRow.setHeight((short) 500);
        String[] headers = {
                "№", "Код ЭС", "Имя ЭС", "Статус обработки", "Расширение", "Дата и время отправки", "Дата и время формирования",
                "Рег №/ № филиала", "Отчетная дата", "GUID ЭС", "Имя упаковки", "Статус упаковки", "GUID упаковки", "Регистрационный номер СПС Декарт"
        };
        // The 14 header columns line up one to one with the 14 cells writeRowAcknCons writes, in
        // the same order.
        for (int i = 0; i < headers.length; i++) {
            Cell cell = headerRow.createCell(i);
            cell.setCellValue(headers[i]);
            cell.setCellStyle(styles.get(HEADER_STYLE));
            // Auto-sizing runs while only the header row exists, so each width is fitted to the
            // header text alone.
            sheet.autoSizeColumn(i);
        }

        // Основная часть таблицы
        int rowCount = 0;
        // rowCount is shared by main rows, receipt sub-headers and receipt rows so they stack with
        // no gaps; for two DTOs where the first has two receipts, the first DTO takes row 1, its
        // sub-header row 2, its receipts rows 3 and 4, and the second DTO row 5.
        for (AcknowledgmentConsolidatedDto acknConsDto : acknConsDtos) {
            rowCount++;
            Row row = sheet.createRow(rowCount);
            writeRowAcknCons(acknConsDto, row, styles, withOes);

            List<ReceiptDto> receipts = acknConsDto.getReceipts();

            // getReceipts must not return null here; an empty list or ignoreReceiptRows set to
            // true skips both the sub-header and the receipt rows.
            if (!receipts.isEmpty() && !ignoreReceiptRows) {
                // Заголовок квитанций
                rowCount++;
                Row subRowHeader = sheet.createRow(rowCount);
                subRowHeader.setHeight((short) 500);
                String[] subHeaders = {
                        "Тип квитанции", "Имя квитанции", "Дата и время регистрации", "Результат", "GUID квитанции"
                };
                for (int i = 0; i < subHeaders.length; i++) {
                    // The sub-header starts at column 1 because writeSubrowsAcknCons leaves column
                    // 0 blank and puts its five values in columns 1 to 5.
                    Cell cell = subRowHeader.createCell(i + 1); // +1 для смещения вправо
                    cell.setCellValue(subHeaders[i]);
                    cell.setCellStyle(styles.get(HEADER_ITALIC_STYLE));
                }

                // Основная часть квитанций
                for (ReceiptDto receipt : receipts) {
                    rowCount++;
                    Row subRow = sheet.createRow(rowCount);
                    writeSubrowsAcknCons(receipt, subRow, styles, withReceipt);
                }
            }
        }

        // Freezes only the first row, with no frozen columns, so the header stays visible while
        // scrolling.
        sheet.createFreezePane(0, 1);

        // FileOutputStream replaces any existing file at the path; the workbook passed in is
        // written but not closed by this method.
        try (FileOutputStream outputStream = new FileOutputStream(filePath.toString())) {
            workbook.write(outputStream);
        } catch (IOException e) {
            throw new ExportToXslException(e);
        }
    }

    /**
     * Fills columns 0 to 13 of one consolidated row; the throwaway XSSFWorkbook only supplies a
     * CreationHelper for hyperlinks and is closed on exit, and an IOException from that close is
     * wrapped as ExportToXslException.
     */
    private void writeRowAcknCons(AcknowledgmentConsolidatedDto acknCons, Row row, Map<String, CellStyle> styles,
                                 boolean withOes) throws ExportToXslException {
        try (Workbook wb = new XSSFWorkbook()) {
            CreationHelper createHelper = wb.getCreationHelper();
            CellStyle cellStyle;
            Hyperlink link;

            cellStyle = styles.get(REGULAR_LEFT_STYLE);
            // col is post-incremented after each cell, so reordering blocks shifts every later
            // column and breaks alignment with the header array.
            int col = 0;

            Cell cell = row.createCell(col++);
            // getRowNumber must be non-null; intValue makes the cell numeric rather than text.
            cell.setCellValue(acknCons.getRowNumber().intValue());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(col++);
            cell.setCellValue(acknCons.getOkudNumber());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(col++);
            // With withOes set, the OES name links to storage/dirNameOut/incoming_files/oesName,
            // e.g. root "D:\st", dir "out1", name "a b.xml" gives
            // "D:/st/out1/incoming_files/a%20b.xml" after encodePath.
            if (withOes) {
                link = createHelper.createHyperlink(HyperlinkType.FILE);
                Path filePath = Path.of(appSettingsService.getStoragePath().toString(), acknCons.getDirNameOut(),
                        INCOMING_FILES, acknCons.getOesName());
                link.setAddress(encodePath(filePath.toString()));
                cell.setHyperlink(link);
                cell.setCellStyle(styles.get(HLINK_STYLE));
            } else {
                cell.setCellStyle(cellStyle);
            }
            // The value is set whether or not a link was attached, so the cell always shows the
            // OES name.
            cell.setCellValue(acknCons.getOesName());

            cell = row.createCell(col++);
            // getOesState must be non-null, as its display name is read directly.
            cell.setCellValue(acknCons.getOesState().getName());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(col++);
            cell.setCellValue(acknCons.getTaskName());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(col++);
            cell.setCellValue(acknCons.getOesDateSend());
            cell.setCellStyle(styles.get(DATE_TIME_STYLE));

            cell = row.createCell(col++);
            cell.setCellValue(acknCons.getOesDateCreate());
            cell.setCellStyle(styles.get(DATE_TIME_STYLE));

            cell = row.createCell(col++);
            cell.setCellValue(acknCons.getRegistrationNumber());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(col++);
            cell.setCellValue(acknCons.getReportDate());
            cell.setCellStyle(styles.get(DATE_STYLE));

            cell = row.createCell(col++);
            cell.setCellValue(acknCons.getOesGuid());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(col++);
            // The transport container link has no incoming_files segment:
            // storage/dirNameOut/tpName.
            if (withOes) {
                link = createHelper.createHyperlink(HyperlinkType.FILE);
                Path filePath = Path.of(appSettingsService.getStoragePath().toString(), acknCons.getDirNameOut(), acknCons.getTpName());
                link.setAddress(encodePath(filePath.toString()));
                cell.setHyperlink(link);
                cell.setCellStyle(styles.get(HLINK_STYLE));
            } else {
                cell.setCellStyle(cellStyle);
            }
            cell.setCellValue(acknCons.getTpName());

            cell = row.createCell(col++);
            cell.setCellValue(acknCons.getTpState().getName());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(col++);
            cell.setCellValue(acknCons.getTpGuid());
            cell.setCellStyle(cellStyle);

            // The last column uses col without increment since no cell follows.
            cell = row.createCell(col);
            cell.setCellValue(acknCons.getTpRegNum());
            cell.setCellStyle(cellStyle);

        } catch (IOException e) {
            throw new ExportToXslException(e);
        }
    }

    /**
     * Writes one receipt row under its acknowledgment: column 0 gets an empty string so the
     * bordered block lines up with the sub-header shifted one column right.
     */
    private void writeSubrowsAcknCons(ReceiptDto receiptDto, Row row, Map<String, CellStyle> styles,
                                 boolean withReceipt) throws ExportToXslException {
        try (Workbook wb = new XSSFWorkbook()) {
            CreationHelper createHelper = wb.getCreationHelper();
            CellStyle cellStyle;
            Hyperlink link;

            // Заполняем дополнительный блок с квитанциями
            cellStyle = styles.get(REGULAR_LEFT_STYLE);
            Cell cell = row.createCell(0);
            cell.setCellValue("");
            cell.setCellStyle(cellStyle);

            cell = row.createCell(1);
            cell.setCellValue(receiptDto.getReceiptType());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(2);
            // With withReceipt set, the receipt file name links to storage/dirNameIn/fileName;
            // unlike the full export, no null checks guard these fields.
            if (withReceipt) {
                link = createHelper.createHyperlink(HyperlinkType.FILE);
                Path filePath = Path.of(appSettingsService.getStoragePath().toString(), receiptDto.getDirNameIn(), receiptDto.getFileName());
                link.setAddress(encodePath(filePath.toString()));
                cell.setHyperlink(link);
                cell.setCellStyle(styles.get(HLINK_STYLE));
            } else {
                cell.setCellStyle(cellStyle);
            }
            cell.setCellValue(receiptDto.getFileName());

            cell = row.createCell(3);
            // DATE_TIME_STYLE shows the value as dd.MM.yyyy HH:mm:ss when the cell holds a date.
            cell.setCellValue(receiptDto.getDateTimeRegister());
            cell.setCellStyle(styles.get(DATE_TIME_STYLE));

            cell = row.createCell(4);
            cell.setCellValue(receiptDto.getResult());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(5);
            cell.setCellValue(receiptDto.getGuid());
            cell.setCellStyle(cellStyle);

        } catch (IOException e) {
            throw new ExportToXslException(e);
        }
    }


    /**
     * Same flow as the consolidated export but with one flat row per DTO and no nested receipt
     * rows.
     */
    protected void exportToExcelAcknFull(Workbook workbook, List<AcknowledgmentFullDto> acknowledgmentFullDtos, Path filePath,
                                         boolean withOes, boolean withReceipt) throws ExportToXslException {

        Sheet sheet = workbook.createSheet();
        Map<String, CellStyle> styles = createStyles(workbook);

        Row headerRow = sheet.createRow(0);
        headerRow.setHeight((short) 500);
        // The 24 header columns match the 24 cells writeRowAcknFull writes: 12 for the OES and
        // container, then four each for Tkvit, IES1 and IES2.
        String[] headers = {
                "№", "ОКУД", "Имя ОЭС", "Статус ОЭС", "Задача", "Дата и время отправки ОЭС", "Рег №/ № филиала",
                "Отчетная дата", "GUID ОЭС", "GUID ТК", "Имя ТК с ОЭС", "Статус ТК с ОЭС", "Тквит", "Результат Тквит",
                "Дата и время приема Тквит", "GUID Тквит", "ИЭС1", "Результат ИЭС1", "Дата и время приема ИЭС1", "GUID ИЭС1",
                "ИЭС2", "Результат ИЭС2", "Дата и время приема ИЭС2", "GUID ИЭС2"
        };

        for (int i = 0; i < headers.length; i++) {
            Cell cell = headerRow.createCell(i);
            cell.setCellValue(headers[i]);
            cell.setCellStyle(styles.get(HEADER_STYLE));
            sheet.autoSizeColumn(i);
        }

        // Основная часть таблицы
        for (int i = 0; i < acknowledgmentFullDtos.size(); i++) {
            // Data rows start at index 1 because row 0 holds the header; DTO i goes to row i+1.
            Row row = sheet.createRow(i+1);
            writeRowAcknFull(acknowledgmentFullDtos.get(i), row, styles, withOes, withReceipt);
        }

        sheet.createFreezePane(0, 1);

        try (FileOutputStream outputStream = new FileOutputStream(filePath.toString())) {
            workbook.write(outputStream);
        } catch (IOException e) {
            throw new ExportToXslException(e);
        }
    }

    /**
     * Writes the 24-column flat row; each receipt block is file name, result, registration time
     * and GUID, in that order.
     */
    private void writeRowAcknFull(AcknowledgmentFullDto acknFull, Row row, Map<String, CellStyle> styles,
                                 boolean withOes, boolean withReceipt) throws ExportToXslException {
        try (Workbook wb = new XSSFWorkbook()) {
            CreationHelper createHelper = wb.getCreationHelper();
            CellStyle cellStyle;
            Hyperlink link;

            cellStyle = styles.get(REGULAR_LEFT_STYLE);
            int col = 0;
            Cell cell = row.createCell(col++);
            cell.setCellValue(acknFull.getRowNumber().intValue());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(col++);
            cell.setCellValue(acknFull.getOkudNumber());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(col++);
            if (withOes) {
                link = createHelper.createHyperlink(HyperlinkType.FILE);
                Path filePath = Path.of(appSettingsService.getStoragePath().toString(), acknFull.getDirNameOut(),
                        INCOMING_FILES, acknFull.getOesName());
                link.setAddress(encodePath(filePath.toString()));
                cell.setHyperlink(link);
                cell.setCellStyle(styles.get(HLINK_STYLE));
            } else {
                cell.setCellStyle(cellStyle);
            }
            cell.setCellValue(acknFull.getOesName());

            cell = row.createCell(col++);
            // Here the OES state is written as given by the DTO, without a getName call as in the
            // consolidated row.
            cell.setCellValue(acknFull.getOesState());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(col++);
            cell.setCellValue(acknFull.getTaskName());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(col++);
            cell.setCellValue(acknFull.getOesDateSend());
            cell.setCellStyle(styles.get(DATE_TIME_STYLE));

            cell = row.createCell(col++);
            cell.setCellValue(acknFull.getRegistrationNumber());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(col++);
            cell.setCellValue(acknFull.getReportDate());
            cell.setCellStyle(styles.get(DATE_STYLE));

            cell = row.createCell(col++);
            cell.setCellValue(acknFull.getOesGuid());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(col++);
            cell.setCellValue(acknFull.getTpGuid());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(col++);
            if (withOes) {
                link = createHelper.createHyperlink(HyperlinkType.FILE);
                Path filePath = Path.of(appSettingsService.getStoragePath().toString(), acknFull.getDirNameOut(), acknFull.getTpName());
                link.setAddress(encodePath(filePath.toString()));
                cell.setHyperlink(link);
                cell.setCellStyle(styles.get(HLINK_STYLE));
            } else {
                cell.setCellStyle(cellStyle);
            }
            cell.setCellValue(acknFull.getTpName());

            cell = row.createCell(col++);
            cell.setCellValue(acknFull.getTpState());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(col++);
            ReceiptDto tkvit = acknFull.getTkvit();
            // A receipt link is added only when withReceipt is on and the receipt, its directory
            // and its file name are all non-null; otherwise the cell gets the plain left style.
            if (withReceipt && tkvit != null && tkvit.getDirNameIn() != null && tkvit.getFileName() != null) {
                link = createHelper.createHyperlink(HyperlinkType.FILE);
                Path filePath = Path.of(appSettingsService.getStoragePath().toString(), tkvit.getDirNameIn(), tkvit.getFileName());
                link.setAddress(encodePath(filePath.toString()));
                cell.setHyperlink(link);
                cell.setCellStyle(styles.get(HLINK_STYLE));
            } else {
                cell.setCellStyle(cellStyle);
            }
            // The Tkvit value cells below read getTkvit() again, not the local tkvit, and call its
            // getters directly.
            cell.setCellValue(acknFull.getTkvit().getFileName());

            cell = row.createCell(col++);
            cell.setCellValue(acknFull.getTkvit().getResult());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(col++);
            cell.setCellValue(acknFull.getTkvit().getDateTimeRegister());
            cell.setCellStyle(styles.get(DATE_TIME_STYLE));

            cell = row.createCell(col++);
            cell.setCellValue(acknFull.getTkvit().getGuid());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(col++);
            ReceiptDto ies1 = acknFull.getIes1();
            // Same link rule as Tkvit, applied to IES1 in columns 16 to 19.
            if (withReceipt && ies1 != null && ies1.getDirNameIn() != null && ies1.getFileName() != null) {
                link = createHelper.createHyperlink(HyperlinkType.FILE);
                Path filePath = Path.of(appSettingsService.getStoragePath().toString(), ies1.getDirNameIn(), ies1.getFileName());
                link.setAddress(encodePath(filePath.toString()));
                cell.setHyperlink(link);
                cell.setCellStyle(styles.get(HLINK_STYLE));
            } else {
                cell.setCellStyle(cellStyle);
            }
            cell.setCellValue(acknFull.getIes1().getFileName());

            cell = row.createCell(col++);
            cell.setCellValue(acknFull.getIes1().getResult());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(col++);
            cell.setCellValue(acknFull.getIes1().getDateTimeRegister());
            cell.setCellStyle(styles.get(DATE_TIME_STYLE));

            cell = row.createCell(col++);
            cell.setCellValue(acknFull.getIes1().getGuid());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(col++);
            ReceiptDto ies2 = acknFull.getIes2();
            // Same link rule applied to IES2 in the final four columns, 20 to 23.
            if (withReceipt && ies2 != null && ies2.getDirNameIn() != null && ies2.getFileName() != null) {
                link = createHelper.createHyperlink(HyperlinkType.FILE);
                Path filePath = Path.of(appSettingsService.getStoragePath().toString(), ies2.getDirNameIn(), ies2.getFileName());
                link.setAddress(encodePath(filePath.toString()));
                cell.setHyperlink(link);
                cell.setCellStyle(styles.get(HLINK_STYLE));
            } else {
                cell.setCellStyle(cellStyle);
            }
            cell.setCellValue(acknFull.getIes2().getFileName());

            cell = row.createCell(col++);
            cell.setCellValue(acknFull.getIes2().getResult());
            cell.setCellStyle(cellStyle);

            cell = row.createCell(col++);
            cell.setCellValue(acknFull.getIes2().getDateTimeRegister());
            cell.setCellStyle(styles.get(DATE_TIME_STYLE));

            // Last cell, column 23, so col is not incremented.
            cell = row.createCell(col);
            cell.setCellValue(acknFull.getIes2().getGuid());
            cell.setCellStyle(cellStyle);

        } catch (IOException e) {
            throw new ExportToXslException(e);
        }
    }


    /**
     * Only two changes are made: backslashes become forward slashes and spaces become %20, so
     * "C:\data\my file.xml" becomes "C:/data/my%20file.xml"; all other characters pass through
     * unchanged.
     */
    private String encodePath(String path) {
        path = path.replace("\\", "/");
        path = path.replace(" ", "%20");
        return path;
    }

    /**
     * Builds six named styles on the given workbook; every call adds new fonts and styles to it,
     * so it is called once per export and the map is passed down to the row writers.
     */
    private Map<String, CellStyle> createStyles(Workbook wb) {

        Map<String, CellStyle> styles = new HashMap<>();

        // Создаем шрифты
        Font font = wb.createFont();
        font.setFontHeightInPoints((short) 12);
        font.setFontName("Times New Roman");

        Font headerFont = wb.createFont();
        headerFont.setBold(true);
        headerFont.setFontHeightInPoints((short) 12);
        headerFont.setFontName("Times New Roman");

        // Стиль для заголовков
        CellStyle headerStyle = createBorderedStyle(wb);
        // Header cells are centered both ways, with a solid white fill over the thin black border
        // from createBorderedStyle.
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        headerStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headerStyle.setFont(headerFont);
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        styles.put(HEADER_STYLE, headerStyle);

        Font headerItalicFont = wb.createFont();
        headerItalicFont.setBold(true);
        headerItalicFont.setItalic(true);
        headerItalicFont.setFontHeightInPoints((short) 12);
        headerItalicFont.setFontName("Times New Roman");

        // Same as the header style but with a bold italic font; used for the receipt sub-header in
        // the consolidated export.
        CellStyle headerItalicStyle = createBorderedStyle(wb);
        headerItalicStyle.setAlignment(HorizontalAlignment.CENTER);
        headerItalicStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
        headerItalicStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headerItalicStyle.setFont(headerItalicFont);
        headerItalicStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        styles.put(HEADER_ITALIC_STYLE, headerItalicStyle);

        // Обычный стиль по левому краю
        CellStyle regularCellStyle = wb.createCellStyle();
        regularCellStyle.setAlignment(HorizontalAlignment.LEFT);
        regularCellStyle.setFont(font);
        styles.put(REGULAR_LEFT_STYLE, regularCellStyle);

        // Стиль для даты и времени
        CellStyle leftDateTimeStyle = wb.createCellStyle();
        leftDateTimeStyle.setAlignment(HorizontalAlignment.LEFT);
        // One DataFormat instance serves both date patterns; getFormat returns the workbook's
        // index for each pattern string.
        DataFormat df = wb.createDataFormat();
        leftDateTimeStyle.setDataFormat(df.getFormat("dd.MM.yyyy HH:mm:ss"));
        leftDateTimeStyle.setFont(font);
        styles.put(DATE_TIME_STYLE, leftDateTimeStyle);

        // Стиль для даты
        CellStyle leftDateStyle = wb.createCellStyle();
        leftDateStyle.setAlignment(HorizontalAlignment.LEFT);
        leftDateStyle.setDataFormat(df.getFormat("dd.MM.yyyy"));
        leftDateStyle.setFont(font);
        styles.put(DATE_STYLE, leftDateStyle);

        // Стиль для гиперссылок
        Font hlinkFont = wb.createFont();
        hlinkFont.setUnderline(Font.U_SINGLE);
        hlinkFont.setColor(IndexedColors.BLUE.getIndex());
        hlinkFont.setFontHeightInPoints((short) 12);
        hlinkFont.setFontName("Times New Roman");

        // The link style sets only the font, so link cells keep default alignment and have no
        // border.
        CellStyle hlinkStyle = wb.createCellStyle();
        hlinkStyle.setFont(hlinkFont);
        styles.put(HLINK_STYLE, hlinkStyle);

        return styles;
    }

    /**
     * Returns a new style with thin black lines on all four sides; callers add alignment, fill and
     * font on top.
     */
    private  CellStyle createBorderedStyle(Workbook wb) {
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
