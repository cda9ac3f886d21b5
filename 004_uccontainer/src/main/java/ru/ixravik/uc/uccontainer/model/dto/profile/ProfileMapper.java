/*
 * Converts a profile between its XML-bound model (Profile) and its transfer form (ProfileDto), in
 * both directions, through the injected ModelMapper. Before mapping, plugin entries for the KO
 * plugin are rewritten in place in the input's plugin list: the forward direction unmarshals each
 * raw DOM node into typed PluginParams, and the reverse direction marshals typed parameters back
 * into a node. Each public call then registers anonymous converters for users, certificates,
 * folders and notifications on the shared mapper and maps the whole object. Notification topics
 * are filtered and labelled against every LoggerActionExt record and the plugin repository. Mailer
 * subsections are copied by the reflective copyProperties.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.modelmapper.Converter;
import org.modelmapper.ModelMapper;
import org.modelmapper.spi.MappingContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ru.ixravik.uc.uccontainer.model.db.PluginEnum;
import ru.ixravik.uc.uccontainer.model.db.logger.LoggerActionExt;
import ru.ixravik.uc.uccontainer.model.dto.profile.ko.AccountantDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ko.BankDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ko.ChiefDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ko.ControlDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ko.DbPsdParamsDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ko.PluginKODto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ko.PluginParamsDto;
import ru.ixravik.uc.uccontainer.model.xml.profile.Certificates;
import ru.ixravik.uc.uccontainer.model.xml.profile.Folders;
import ru.ixravik.uc.uccontainer.model.xml.profile.Mailer;
import ru.ixravik.uc.uccontainer.model.xml.profile.Notification;
import ru.ixravik.uc.uccontainer.model.xml.profile.Plugin;
import ru.ixravik.uc.uccontainer.model.xml.profile.Profile;
import ru.ixravik.uc.uccontainer.model.xml.profile.Topic;
import ru.ixravik.uc.uccontainer.model.xml.profile.User;
import ru.ixravik.uc.uccontainer.model.xml.profile.ko.Accountant;
import ru.ixravik.uc.uccontainer.model.xml.profile.ko.Bank;
import ru.ixravik.uc.uccontainer.model.xml.profile.ko.Banks;
import ru.ixravik.uc.uccontainer.model.xml.profile.ko.Chief;
import ru.ixravik.uc.uccontainer.model.xml.profile.ko.Control;
import ru.ixravik.uc.uccontainer.model.xml.profile.ko.DbPsdParams;
import ru.ixravik.uc.uccontainer.model.xml.profile.ko.PluginKO;
import ru.ixravik.uc.uccontainer.model.xml.profile.ko.PluginParams;
import ru.ixravik.uc.uccontainer.repo.PluginRepo;
import ru.ixravik.uc.uccontainer.repo.logger.LoggerActionExtRepository;

@Component
public class ProfileMapper
{
	/**
	 * Used only by the two notification converters, to report reflective copy failures.
	 */
	private static final Logger log = LoggerFactory.getLogger(ProfileMapper.class);

	/**
	 * A single injected instance that both public methods add converters to on every call, so its
	 * configuration changes as the methods run.
	 */
	@Autowired
	private ModelMapper modelMapper;

	/**
	 * Supplies every action record; topics are matched against these by action id in both
	 * directions.
	 */
	@Autowired
	private LoggerActionExtRepository loggerActionExtRepository;

	/**
	 * Resolves a plugin by name to fill in the plugin id and name of topics that are not shell
	 * topics.
	 */
	@Autowired
	private PluginRepo pluginRepo;

	/**
	 * Преобразование объекта Profile в ProfileDto
	 */
	public ProfileDto profileToProfileDto(Profile profile) throws JAXBException
	{

		// This is the profile's own list, so the KO replacements below change the caller's Profile
		// as well.
		List<Plugin> list = profile.getPlugins();
		if (list != null) {
			// распаковка параметров плагина и обратная упаковка
			for (int k = 0; k < list.size(); k++) {
				Plugin plugin = list.get(k);
				// Only entries with the KO plugin id are unpacked; all others stay generic Plugin
				// objects and later go through pluginDtoBaseConverter.
				if (plugin.getId().equals(PluginEnum.KO.getPluginId())) {
					PluginKO pluginKO = new PluginKO();
					pluginKO.setId(plugin.getId());
					// Removing and then inserting at k puts the typed entry at the same position,
					// so list order and size are unchanged and the loop index stays valid.
					list.remove(plugin);
					list.add(k, pluginKO);

					// The node is read from the local reference to the removed entry, which still
					// holds the raw XML.
					PluginParams pluginParams = unmarshal(plugin.getNode(), PluginParams.class);
					pluginKO.setPluginParams(pluginParams);
				}
			}

			profile.setPlugins(list);

			// Requires that the plugin params and their DbPsdParams are non-null, because these
			// chained getters are called without checks.
			Converter<PluginKO, PluginDtoBase> koPluginDtoBaseConverter = new Converter<PluginKO, PluginDtoBase>() {
				@Override
				public PluginDtoBase convert(MappingContext<PluginKO, PluginDtoBase> context) {
					PluginKO plugin = context.getSource();
					PluginKODto pluginKODto = new PluginKODto();
					pluginKODto.setId(plugin.getId());

					DbPsdParamsDto dbPsdParamsDto = new DbPsdParamsDto(
							plugin.getPluginParams().getDbPsdParams().getUsername(),
							plugin.getPluginParams().getDbPsdParams().getPassword(),
							plugin.getPluginParams().getDbPsdParams().getUrl(),
							plugin.getPluginParams().getDbPsdParams().getDriver());

					// A missing Banks wrapper or a missing inner list gives a null bank list,
					// while an empty inner list gives an empty one. For example, no banks element
					// maps to null, not to [].
					Banks banks = plugin.getPluginParams().getBanks();
					List<BankDto> bankDtoList = new ArrayList<>();
					if (banks != null) {
						if (banks.getBanks() != null) {
							List<Bank> bankList = banks.getBanks();
							for (Bank bank : bankList) {
								BankDto bankDto = new BankDto();
								// The field names differ between the two models: bnkPzn becomes
								// type, realBik becomes bic, bik becomes code, linkBik becomes
								// binding, regnom becomes regnum, fname becomes name and addr
								// becomes address.
								bankDto.setType(bank.getBnkPzn());
								bankDto.setBic(bank.getRealBik());
								bankDto.setName(bank.getFname());
								bankDto.setCode(bank.getBik());
								bankDto.setBinding(bank.getLinkBik());
								bankDto.setRegnum(bank.getRegnom());
								bankDto.setOkpo(bank.getOkpo());
								bankDto.setOkato(bank.getOkato());
								bankDto.setOgrn(bank.getOgrn());
								bankDto.setAddress(bank.getAddr());
								// Each bank must have a chief, an accountant and a control, since
								// their getters are dereferenced directly.
								bankDto.setChief(new ChiefDto(
										bank.getChief().getName(),
										bank.getChief().getPosition()));
								bankDto.setAccountant(new AccountantDto(
										bank.getAccountant().getName(),
										bank.getAccountant().getPosition()));
								bankDto.setControl(new ControlDto(
										bank.getControl().getName(),
										bank.getControl().getPosition()));

								bankDtoList.add(bankDto);
							}
						} else {
							bankDtoList = null;
						}
					} else {
						bankDtoList = null;
					}

					PluginParamsDto pluginParamsDto = new PluginParamsDto(
							plugin.getPluginParams().getPathForms(),
							plugin.getPluginParams().getPathNsi(),
							dbPsdParamsDto,
							bankDtoList);

					pluginKODto.setPluginParams(pluginParamsDto);

					return pluginKODto;
				}
			};

			// Plugins other than KO pass through with their id and raw node unchanged.
			Converter<Plugin, PluginDtoBase> pluginDtoBaseConverter = new Converter<Plugin, PluginDtoBase>() {
				@Override
				public PluginDto convert(MappingContext<Plugin, PluginDtoBase> context) {
					Plugin plugin = context.getSource();

					PluginDto pluginDto = new PluginDto();
					pluginDto.setId(plugin.getId());
					pluginDto.setNode(plugin.getNode());

					return pluginDto;
				}
			};


			// Plugin converters are registered only when the profile has a plugin list.
			modelMapper.addConverter(koPluginDtoBaseConverter);
			modelMapper.addConverter(pluginDtoBaseConverter);
		}

		Converter<User, UserDto> userDtoConverter = new Converter<User, UserDto>() {
			@Override
			public UserDto convert(MappingContext<User, UserDto> context) {
				User user = context.getSource();

				UserDto userDto = new UserDto();
				userDto.setName(user.getName());
				userDto.setEmail(user.getEmail());
				userDto.setPhone(user.getPhone());
				userDto.setFax(user.getFax());
				userDto.setPosition(user.getPosition());
				return userDto;
			}
		};

		Converter<Certificates, CertificatesDto> certificatesDtoConverter = new Converter<Certificates, CertificatesDto>() {
			@Override
			public CertificatesDto convert(MappingContext<Certificates, CertificatesDto> context) {
				Certificates certificates = context.getSource();

				CertificatesDto certificatesDto = new CertificatesDto();
				certificatesDto.setPrivateCertificate(certificates.getPrivateCertificate());
				certificatesDto.setPublicCertificate(certificates.getPublicCertificate());
				certificatesDto.setPrivateCertificate2(certificates.getPrivateCertificate2());

				return certificatesDto;
			}
		};

		Converter<Folders, FoldersDto> foldersDtoConverter = new Converter<Folders, FoldersDto>() {
			@Override
			public FoldersDto convert(MappingContext<Folders, FoldersDto> context) {
				Folders folders = context.getSource();

				FoldersDto foldersDto = new FoldersDto();
				foldersDto.setDeleted(folders.getDeleted());
				foldersDto.setSent(folders.getSent());
				return foldersDto;
			}
		};

		// Builds the topic list in two passes, so all shell topics come before all plugin topics.
		// For example, actions A (SHELL) and B (plugin X) with topics [B, A] give [A, B].
		Converter<Notification, NotificationDto> notificationConverter = new Converter<Notification, NotificationDto>() {
			@Override
			public NotificationDto convert(MappingContext<Notification, NotificationDto> context) {
				Notification notification = context.getSource();

				List<TopicDto> topicList = new ArrayList<>();

				// Every action record is loaded each time a notification is converted.
				List<LoggerActionExt> loggerActionExtList = (List<LoggerActionExt>) loggerActionExtRepository.findAll();

				//блок оболочки
				for (LoggerActionExt loggerAction : loggerActionExtList) {
					for (Topic topic : notification.getTopics()) {
						// A topic is kept only if it matches a top-level action (one with no
						// parent) of the shell. A topic value that matches no record is dropped,
						// and a value matched by two records is added twice.
						if (loggerAction.getActionId().equals(topic.getValue()) &&
								loggerAction.getParentActionId() == null &&
								loggerAction.getPluginId().equals("SHELL")) {
							topicList.add(new TopicDto(topic.getSubscribe(), loggerAction.getActionId(), null,"Оболочка",
									loggerAction.getActionName()));
						}
					}
				}

				//блок плагинов
				for (LoggerActionExt loggerAction : loggerActionExtList) {
					for (Topic topic : notification.getTopics()) {
						// The action's plugin id is looked up as a plugin name. If no plugin is
						// found, the topic is silently dropped.
						if (loggerAction.getActionId().equals(topic.getValue()) &&
								loggerAction.getParentActionId() == null &&
								!loggerAction.getPluginId().equals("SHELL")) {
							ru.ixravik.uc.uccontainer.model.db.Plugin plugin =
									pluginRepo.findByPluginName(loggerAction.getPluginId());

							if (plugin != null) {
								topicList.add(new TopicDto(topic.getSubscribe(),
										loggerAction.getActionId(), plugin.getPluginId(), plugin.getPluginName(),
										loggerAction.getActionName()));
							}
						}
					}
				}

				// A MailerDto is always returned, even when the notification has no mailer, so
				// callers receive a default rather than null.
				MailerDto mailerDto = new MailerDto();

				if (notification != null) {
					Mailer mailer = notification.getMailer();

					if (mailer != null) {
						mailerDto.setIsEnabled(mailer.getIsEnabled());
						try {
							// copyProperties throws IllegalArgumentException if any doc, ta or
							// taFoiv subsection on either side is null. Only
							// IllegalAccessException is caught here.
							copyProperties(mailer.getDoc(), mailerDto.getDoc());
							copyProperties(mailer.getTa(), mailerDto.getTa());
							copyProperties(mailer.getTaFoiv(), mailerDto.getTaFoiv());
						} catch (IllegalAccessException e) {
							log.error("Ошибка установки значений в объекте MailerDto", e);
						}
					}
				}

				return new NotificationDto(notification.getEnable(), notification.getTime(), topicList, mailerDto);
			}
		};

		// These converters are added to the shared mapper again on every call before the whole
		// profile is mapped.
		modelMapper.addConverter(userDtoConverter);
		modelMapper.addConverter(certificatesDtoConverter);
		modelMapper.addConverter(foldersDtoConverter);
		modelMapper.addConverter(notificationConverter);

		return modelMapper.map(profile, ProfileDto.class);
	}

	public Profile profileDtoToProfile(ProfileDto profileDto) throws JAXBException, ParserConfigurationException {

		// The DTO's own list is edited in place, so the caller's ProfileDto ends up holding
		// generic PluginDto entries.
		List<PluginDtoBase> list = profileDto.getPlugins();
		if (list != null) {

			for (int k = 0; k < list.size(); k++) {
				// This is an exact class comparison, so subclasses of PluginKODto are not
				// converted here.
				if (list.get(k).getClass() == PluginKODto.class) {
					PluginDto pluginDto = new PluginDto();

					PluginKODto pluginKODto = (PluginKODto) list.get(k);

					PluginKO pluginKO = new PluginKO();
					pluginKO.setId(pluginDto.getId());

					DbPsdParams dbPsdParams = new DbPsdParams(pluginKODto.getPluginParams().getDbPsdParams().getUsername(),
							pluginKODto.getPluginParams().getDbPsdParams().getPassword(),
							pluginKODto.getPluginParams().getDbPsdParams().getUrl(),
							pluginKODto.getPluginParams().getDbPsdParams().getDriver());

					// Unlike the forward direction, a null bank list becomes a Banks wrapper with
					// an empty list. A profile with no banks therefore maps to null one way and to
					// an empty Banks the other way.
					List<Bank> bankList = new ArrayList<>();
					List<BankDto> bankDtoList = pluginKODto.getPluginParams().getBanks();

					if (pluginKODto.getPluginParams().getBanks() != null) {
						for (BankDto bankDto : bankDtoList) {
							Bank bank = new Bank();
							bank.setBnkPzn(bankDto.getType());
							bank.setRealBik(bankDto.getBic());
							bank.setFname(bankDto.getName());
							bank.setBik(bankDto.getCode());
							bank.setLinkBik(bankDto.getBinding());
							bank.setRegnom(bankDto.getRegnum());
							bank.setOkpo(bankDto.getOkpo());
							bank.setOkato(bankDto.getOkato());
							bank.setOgrn(bankDto.getOgrn());
							bank.setAddr(bankDto.getAddress());
							// Every BankDto must carry a chief, an accountant and a control,
							// because their getters are dereferenced directly.
							bank.setChief(new Chief(bankDto.getChief().getName(),
									bankDto.getChief().getPosition()));
							bank.setAccountant(new Accountant(bankDto.getAccountant().getName(),
									bankDto.getAccountant().getPosition()));
							bank.setControl(new Control(bankDto.getControl().getName(),
									bankDto.getControl().getPosition()));
							bankList.add(bank);
						}
					}

					PluginParams pluginParams = new PluginParams(
							pluginKODto.getPluginParams().getPathForms(),
							pluginKODto.getPluginParams().getPathNsi(),
							dbPsdParams,
							new Banks(bankList));


					pluginKO.setPluginParams(pluginParams);

					// The typed parameters are serialized back into a DOM element, which becomes
					// the raw node of the generic plugin entry.
					Node node = marshal(pluginKO.getPluginParams().getClass(),pluginKO.getPluginParams());

					// The id of the returned entry is taken from the KO DTO.
					pluginDto.setId(pluginKODto.getId());
					pluginDto.setNode(node);

					// The converted entry is put back at index k, keeping the order that
					// profileToProfileDto produced.
					list.remove(pluginKODto);
					list.add(k, pluginDto);
				}
			}
			profileDto.setPlugins(list);
		}

		Converter<UserDto, User> userConverter = new Converter<UserDto, User>() {
			@Override
			public User convert(MappingContext<UserDto, User> context) {
				UserDto userDto = context.getSource();

				User user = new User();
				user.setName(userDto.getName());
				user.setEmail(userDto.getEmail());
				user.setPhone(userDto.getPhone());
				user.setFax(userDto.getFax());
				user.setPosition(userDto.getPosition());
				return user;
			}
		};

		Converter<CertificatesDto, Certificates> certificatesConverter = new Converter<CertificatesDto, Certificates>() {
			@Override
			public Certificates convert(MappingContext<CertificatesDto, Certificates> context) {
				CertificatesDto certificatesDto = context.getSource();

				Certificates certificates = new Certificates();
				certificates.setPrivateCertificate(certificatesDto.getPrivateCertificate());
				certificates.setPrivateCertificate2(certificatesDto.getPrivateCertificate2());
				certificates.setPublicCertificate(certificatesDto.getPublicCertificate());
				return certificates;
			}
		};

		Converter<FoldersDto, Folders> foldersConverter = new Converter<FoldersDto, Folders>() {
			@Override
			public Folders convert(MappingContext<FoldersDto, Folders> context) {
				FoldersDto foldersDto = context.getSource();

				Folders folders = new Folders();
				folders.setDeleted(foldersDto.getDeleted());
				folders.setSent(foldersDto.getSent());
				return folders;
			}
		};

		Converter<NotificationDto, Notification> notificationConverter = new Converter<NotificationDto, Notification>() {
			@Override
			public Notification convert(MappingContext<NotificationDto, Notification> context) {
				NotificationDto notificationDto = context.getSource();

				List<Topic> topicList = new ArrayList<>();

				// The output follows the order of the action records, not the DTO's topic order.
				// Each topic gets one Topic per record whose action id matches, and topics with
				// unknown ids are dropped.
				List<LoggerActionExt> loggerActionExtList = (List<LoggerActionExt>) loggerActionExtRepository.findAll();
				for (LoggerActionExt loggerAction : loggerActionExtList) {
					for (TopicDto topicDto : notificationDto.getTopics()) {
						if (loggerAction.getActionId().equals(topicDto.getActionId()))
							topicList.add(new Topic(topicDto.getSubscribe(), topicDto.getActionId()));
					}
				}

				// A Mailer is always created, so a missing MailerDto yields a default Mailer
				// rather than null.
				MailerDto mailerDto = notificationDto.getMailer();
				Mailer mailer = new Mailer();

				if (mailerDto != null) {
					mailer.setIsEnabled(mailerDto.isEnabled);
					try {
						// The same null and exception rules as in the forward converter apply:
						// null subsections throw an uncaught IllegalArgumentException.
						copyProperties(mailerDto.getDoc(), mailer.getDoc());
						copyProperties(mailerDto.getTa(), mailer.getTa());
						copyProperties(mailerDto.getTaFoiv(), mailer.getTaFoiv());
					} catch (IllegalAccessException e) {
						log.error("Ошибка установки значений в объекте Mailer", e);
					}
				}

				return new Notification(notificationDto.getEnable(), notificationDto.getTime(), topicList, mailer);
			}
		};

		// Registered on the shared mapper on every call, just like the forward converters.
		modelMapper.addConverter(userConverter);
		modelMapper.addConverter(certificatesConverter);
		modelMapper.addConverter(foldersConverter);
		modelMapper.addConverter(notificationConverter);
		return  modelMapper.map(profileDto, Profile.class);
	}

	// Метод для разборки node
	private <T> T unmarshal(Node node, Class<T> clazz) throws JAXBException {
		XMLInputFactory.newFactory();
		// Creates a new JAXB context on each call and unmarshals with a declared type, so the
		// node's root element name does not need to match clazz.
		Source xmlSource = new DOMSource(node);

		Unmarshaller unmarshaller = JAXBContext.newInstance(clazz).createUnmarshaller();
		return unmarshaller.unmarshal(xmlSource, clazz).getValue();
	}

	/**
	 * Marshals into a fresh empty DOM document and returns its root element, which belongs to that
	 * new document.
	 */
	private Node marshal(Class aClass, Object object) throws JAXBException, ParserConfigurationException {
		// Преобразование объекта в Node
		JAXBContext jaxbContext = JAXBContext.newInstance(aClass);
		Marshaller marshaller = jaxbContext.createMarshaller();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document document = factory.newDocumentBuilder().newDocument();
		marshaller.marshal(object, document);

		return  document.getDocumentElement();
	}

	/**
	 * Makes a shallow copy: field values are assigned by reference, from fields declared on the
	 * source class to same-named fields declared on the target class. For example, source fields
	 * a:String and b:int copied to target fields a:String and b:long copy a but skip b, because
	 * long is not assignable from int.
	 */
	public static void copyProperties(Object source, Object target) throws IllegalAccessException {
		// This exception is unchecked, so it escapes callers that catch only
		// IllegalAccessException.
		if (source == null || target == null) {
			throw new IllegalArgumentException("Source and target objects must not be null");
		}

		Class<?> sourceClass = source.getClass();
		Class<?> targetClass = target.getClass();

		// getDeclaredFields excludes inherited fields, so superclass state is never copied.
		Field[] sourceFields = sourceClass.getDeclaredFields();

		for (Field sourceField : sourceFields) {
			try {
				Field targetField = targetClass.getDeclaredField(sourceField.getName());

				// Access checks are switched off so that private fields can be read and written.
				sourceField.setAccessible(true);
				targetField.setAccessible(true);

				// A source field with no same-named target field is skipped by the empty catch
				// below. A field whose type is not assignable to the target's type is skipped
				// here.
				if (targetField.getType().isAssignableFrom(sourceField.getType())) {
					Object value = sourceField.get(source);
					targetField.set(target, value);
				}
			} catch (NoSuchFieldException ignored) {
			}
		}
	}

}
