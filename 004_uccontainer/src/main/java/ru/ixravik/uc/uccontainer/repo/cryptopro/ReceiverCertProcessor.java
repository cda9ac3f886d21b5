package ru.ixravik.uc.uccontainer.repo.cryptopro;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.dto.ReceiverCertDto;

// интерфейс для процессора сертификатов получателей
public interface ReceiverCertProcessor {

    // сохранение списка сертификатов получателей
    void saveReceiverCertList(List<ReceiverCertDto> recList);

}
