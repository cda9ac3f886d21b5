package ru.ixravik.uc.uccontainer.service.receipt;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface ReceiptsConveyorONFOService {
	/**
	 * Получение квитанции и деквитирование пакета с ИЭС-1
	 * @param tpkgOutId - id пакета исходящего (с ИЭС-1)
     * @param receiptsDir - корневая директория для извлечения файлов квитанций из zip-архивов
	 * @return краткая информация о результате деквитирования
	 */
	Result receiveIess1(long tpkgOutId, String receiptsDir);

	/**
	 * The id and the TpkgOut are passed separately. The signature does not require them to match.
	 */
	Result receiveIess1(long tpkgOutId, String receiptsDir, TpkgOut iess1Tpkg);

}
