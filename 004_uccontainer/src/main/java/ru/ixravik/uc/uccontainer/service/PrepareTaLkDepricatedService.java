package ru.ixravik.uc.uccontainer.service;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.EcnryptTALKException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.dto.Result;

/**
 * The four create methods differ in two ways. Packages come either from uploaded files or from ids
 * of packages already in the database. The "WithSigners" variants also take newSignerIds to add.
 * Only encryptTALK declares checked exceptions; every other method reports through a Result or a
 * ResponseEntity. The two download methods return a ResponseEntity carrying a file to download.
 * uploadTaToSignInOtherMachine accepts the archive signed elsewhere. Per the comments above, some
 * of these archives must be opened only with the crypto tool and others only with an archiver.
 * Mixing them up blocks the package or leaves it impossible to decrypt.
 */
@Deprecated
public interface PrepareTaLkDepricatedService {
    /**
     * Готовит новые пакеты ТА/ЛК по информации о формируемых ТА/ЛК
     */
    Result createTaLkFromDiskWithoutSigners(MultipartFile[] files, final boolean[] flags, final int signerId);

    /**
     * Готовит новые пакеты ТА/ЛК по информации о формируемых ТА/ЛК, заходить в каждый пакет, проверять наличие
     * подписанта и в случае его отсутствия добавлять с указанным id
     * todo продумать логику проверки наличия pkcs7,
     * если отсутствует, добавлять не из БД, а из файловой системы с усл. именем
     * @param files Загружаемые пользователем пакеты
     * @param signerId id Подписчика
     */
    Result createTaLkFromDiskWithSigners(MultipartFile[] files, final boolean[] flags, final int signerId, int[] newSignerIds);

    /**
     *  Главный метод для формирования пакетов ТА/ЛК
     *  Создает пакет, сразу отправляет в БД, не используя файловую систему
     * @param tpkgIds id ранее созданных ТА/ЛК, подготовленных к формированию
     * @param signerId id подписанта
     */
    Result createTaLkFromDbWithoutSigners(int[] tpkgIds, final int signerId);

    /**
     *  Формирует новые пакеты ТА/ЛК на основе выбранных пользователем пакетов, имеющих в себе заполненные профайлы АРМ.
     *  Новый пакет ТА/ЛК сразу отправляется в БД, не используя файловую систему
     */
    Result createTaLkFromDbWithSigners(int[] tpkgIds, final int signerId, int[] newSignerIds);

    /**
     * Добавляет в пакет доподписантов. Для одного пакета, внутри добавляет к каждой
     */
    Result additionalPackaging(Integer[] tpkgIds);

    /**
     *  Создает таЛК(?) без подписантов
     *  Проверить наличие подписанта
     *  Добавить в сайн.ар.
     *  Заархивировать
     *  Зашифровать Криптоарм
     *  Отправить на сервер
     * @param tpkgOut Сформированый пакет ТА/ЛК внутри которого нужно создать ЛК и зашифровать команде подписчика
     */
    void encryptTALK(TpkgOut tpkgOut) throws EcnryptTALKException, CreateTaLkException;


    /**
     * ФУНКЦИЯ для экспертов
     * Подготовка пакетов ТА/ЛК к отправке напрямую подписанту для подписания в другой среде.
     * Функция вытаскивает сайн.ар из БД, кладет его для внешнего подписанта и создает skzi.ар ярлык для расшифрования tpkgOut.
     * Архив с пакетом открывать архиватором, а не криптоармом
     * @param tpkgOutIds id пакетов ТА/ЛК, которые нужно подготовить
     * @return zip-архив к скачиванию
     */
    ResponseEntity<Object> downloadTaToSignInOtherMachine(List<Integer> tpkgOutIds);

    /**
     * ФУНКЦИИ для экспертов
     * Скачивет подготовленный пакет + ярлык для создания таЛК.
     * Архив с пакетом нужно открывать только криптоармом, иначе он будет заблокирован
     * @param tpkgOutId id пакета ТА/ЛК
     * @return Скачиваемый файл
     */
    ResponseEntity<Object> downloadTaToSignInnerArchive(Integer tpkgOutId);

    /**
     * ФУНКЦИИ для экспертов
     * Обработка результатов подписания в другой среде.
     * Получает архив, содержащий сайн.ар и 7или) сам пакет ТА/ЛК
     * Проверяет возможность расшифрования и проверки цепочки подписей, отправляет в БД
     * Важно!!! Архив с пакетом открывать только криптоармом, иначе не хватит прав и расшифровать пакет не получится
     * @param signedArchive Мульчипарт-файл - архив с пакетом ТАЛК/к и сайн.ар в зависимости от настройки.
     * @return Резалт с результатами операций
     */
    Result uploadTaToSignInOtherMachine(MultipartFile signedArchive);
}
