package acme;

import com.zenrano.xcommon.IConstantsConfPropertiesDefaults;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.InstanceProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.bedrock.BedrockClient;
import software.amazon.awssdk.services.bedrock.BedrockClientBuilder;
import software.amazon.awssdk.services.bedrock.model.FoundationModelSummary;
import software.amazon.awssdk.services.bedrock.model.InferenceProfileModel;
import software.amazon.awssdk.services.bedrock.model.InferenceProfileSummary;
import software.amazon.awssdk.services.bedrock.model.InferenceProfileType;
import software.amazon.awssdk.services.bedrock.model.ListFoundationModelsRequest;
import software.amazon.awssdk.services.bedrock.model.ListFoundationModelsResponse;
import software.amazon.awssdk.services.bedrock.model.ListInferenceProfilesRequest;

/**
 * Fetches the list of text models available on Amazon Bedrock.
 * Tries a live call to ListFoundationModels and falls back to a built in list when the call fails.
 */
public class BedrockModelCatalog implements ReportExportable, IConstantsConfPropertiesDefaults {

    // Providers we do not want listed
    private static final Set excludedModelPrefixes = new HashSet(Arrays.asList("twelvelabs."));

    /**
     * Live model list from AWS using the configured region and keys, falling back to the static list if the call fails.
     * p_use_instance_profile true means use the instance profile credentials, false means the access and secret keys.
     */
    public static List getModelIds(boolean p_use_instance_profile) {
        // Reads region and keys from the settings on every call, so a settings change takes effect
        // on the next call without caching.
        return fetchModelIds(p_use_instance_profile, AppContext.applicationPropsAlt.getAiRegionBedrock(), AppContext.applicationPropsAlt.getAiAccessKey(), AppContext.applicationPropsAlt.getAiSecretKey());
    }

    /**
     * Same as getModelIds but takes the region and keys directly.
     * Falls back to the static list when the call fails or returns nothing.
     */
    public static List fetchModelIds(boolean p_use_instance_profile, String p_region, String p_access_key, String p_secret_key) {
        // A null list (the live call threw) and an empty list (the live call succeeded with no
        // matches) both fall back to the static list, so callers never receive an empty list.
        List liste_modeles = listBedrockModels(p_use_instance_profile, p_region, p_access_key, p_secret_key);
        if (liste_modeles == null || liste_modeles.isEmpty()) {
            liste_modeles = getFallbackModelIds();
        }
        return liste_modeles;
    }

    /**
     * Static list used when the live AWS call is unavailable.
     */
    public static List getFallbackModelIds() {
        // Arrays.asList gives a fixed-size list. Callers get either this or a growable ArrayList,
        // so they must not add to or remove from the result.
        return Arrays.asList(
            "anthropic.claude-3-7-sonnet-20250219-v1:0",
            "meta.llama3-2-3b-instruct-v1:0",
            "mistral.mistral-large-2402-v1:0",
            "mistral.mistral-7b-instruct-v0:2",
            "deepseek.r1-v1:0"
        );
    }

    /**
     * Keeps only the models the plugin can use: text input, text output, on demand inference
     * and not flagged as legacy.
     */
    public static List filterTextModelIds(List p_model_summaries) {
        // The exclusion test runs first because it only needs the model id. Each later test reads
        // one modality or type list from the summary.
        List liste_modeles = new ArrayList();
        for (Iterator it = p_model_summaries.iterator(); it.hasNext(); ) {
            FoundationModelSummary resume = (FoundationModelSummary) it.next();

            // exclude models from unwanted providers
            if (isExcludedModel(resume.modelId())) continue;

            // text in and text out
            if (!resume.inputModalitiesAsStrings().contains("TEXT")) continue;
            if (!resume.outputModalitiesAsStrings().contains("TEXT")) continue;

            // on demand inference only
            if (!resume.inferenceTypesSupportedAsStrings().contains("ON_DEMAND")) continue;

            // skip older models flagged as legacy by AWS
            if (resume.modelLifecycle() != null && "LEGACY".equals(resume.modelLifecycle().statusAsString())) continue;

            // A model id survives only if it passes every test above. A summary without lifecycle
            // data is treated as not legacy.
            liste_modeles.add(resume.modelId());
        }
        // Sorted so the list order stays stable across calls whatever order AWS returns.
        Collections.sort(liste_modeles);
        return liste_modeles;
    }

    /**
     * Returns the inference profile IDs that are ACTIVE and point to at least one of the allowed models.
     */
    public static List filterActiveProfileIds(List p_inference_profiles, Set p_allowed_model_arns) {
        List liste_profils = new ArrayList();
        for (Iterator it = p_inference_profiles.iterator(); it.hasNext(); ) {
            InferenceProfileSummary profil = (InferenceProfileSummary) it.next();
            // Any status other than ACTIVE drops the profile, including a null status.
            if (!"ACTIVE".equals(profil.statusAsString())) continue;
            boolean touche_modele_autorise = false;
            // One allowed backing model is enough. For example, a profile over three regional ARNs
            // is kept if any one of them is in the allowed set.
            for (Iterator it_bis = profil.models().iterator(); it_bis.hasNext(); ) {
                InferenceProfileModel backing = (InferenceProfileModel) it_bis.next();
                if (p_allowed_model_arns.contains(backing.modelArn())) {
                    touche_modele_autorise = true;
                    break;
                }
            }
            // The profile id is added instead of a model ARN, because the profile id is what is
            // listed alongside model ids.
            if (touche_modele_autorise) liste_profils.add(profil.inferenceProfileId());
        }
        Collections.sort(liste_profils);
        return liste_profils;
    }

    /**
     * ARNs of the text models, used to match inference profiles back to them.
     */
    public static Set collectModelArns(List p_model_summaries) {
        // Uses the same filters as filterTextModelIds except the ON_DEMAND test. A text model that
        // is reachable only through an inference profile still counts as allowed here.
        Set ensemble_arn = new HashSet();
        for (Iterator it = p_model_summaries.iterator(); it.hasNext(); ) {
            FoundationModelSummary resume = (FoundationModelSummary) it.next();
            if (isExcludedModel(resume.modelId())) continue;
            if (!resume.inputModalitiesAsStrings().contains("TEXT")) continue;
            if (!resume.outputModalitiesAsStrings().contains("TEXT")) continue;
            if (resume.modelLifecycle() != null && "LEGACY".equals(resume.modelLifecycle().statusAsString())) continue;
            ensemble_arn.add(resume.modelArn());
        }
        return ensemble_arn;
    }

    /**
     * Matches by prefix, so "twelvelabs." excludes every model id that provider publishes.
     */
    private static boolean isExcludedModel(String modelId) {
        for (Iterator it = excludedModelPrefixes.iterator(); it.hasNext(); ) {
            String prefixe = (String) it.next();
            if (modelId.startsWith(prefixe)) return true;
        }
        return false;
    }

    private static List listBedrockModels(boolean p_use_instance_profile, String p_region, String p_access_key, String p_secret_key) {
        try {
            // A null region falls back to EU_WEST_3. A non-null region string is passed to
            // Region.of as given.
            Region region = (p_region != null) ? Region.of(p_region) : Region.EU_WEST_3;
            // Each attempt may take 10 s. The whole call, including SDK retries, is capped at 15
            // s, so a slow endpoint falls back to the static list quickly.
            ClientOverrideConfiguration override_config = ClientOverrideConfiguration.builder()
                .apiCallTimeout(Duration.ofSeconds(15))
                .apiCallAttemptTimeout(Duration.ofSeconds(10))
                .build();
            BedrockClientBuilder builder = BedrockClient.builder().region(region).overrideConfiguration(override_config);
            // Instance profile credentials ignore the access and secret keys entirely.
            if (p_use_instance_profile) {
                builder = builder.credentialsProvider(InstanceProfileCredentialsProvider.create());
            } else {
                builder = builder.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(p_access_key, p_secret_key)));
            }
            // try-with-resources closes the client on every path, including when a later step
            // throws.
            try (BedrockClient client = builder.build()) {
                ListFoundationModelsResponse response = client.listFoundationModels(ListFoundationModelsRequest.builder().build());

                // also fetch the system defined inference profiles, whose ids are listed alongside the models
                List profils_inference = new ArrayList();
                // The paginator requests further pages as forEach drains it, so every
                // system-defined profile is collected, not only the first page.
                client.listInferenceProfilesPaginator(ListInferenceProfilesRequest.builder().typeEquals(InferenceProfileType.SYSTEM_DEFINED).build())
                      .inferenceProfileSummaries().forEach(profils_inference::add);

                // trace the metadata returned by AWS for each model and each inference profile
                for (Iterator it = response.modelSummaries().iterator(); it.hasNext(); ) {
                    FoundationModelSummary resume = (FoundationModelSummary) it.next();
                    // Trace level 4 only, written for diagnosing why a model was filtered out.
                    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[panel gen test]  ",
                        "[Bedrock model] modelId=" + resume.modelId()
                            + " | inputModalities=" + resume.inputModalitiesAsStrings()
                            + " | outputModalities=" + resume.outputModalitiesAsStrings()
                            + " | inferenceTypesSupported=" + resume.inferenceTypesSupportedAsStrings()
                            + " | lifecycleStatus=" + ((resume.modelLifecycle() != null) ? resume.modelLifecycle().statusAsString() : "null"));
                }
                for (Iterator it3 = profils_inference.iterator(); it3.hasNext(); ) {
                    InferenceProfileSummary profil = (InferenceProfileSummary) it3.next();
                    List arns_backing = new ArrayList();
                    for (Iterator it4 = profil.models().iterator(); it4.hasNext(); ) {
                        InferenceProfileModel backing = (InferenceProfileModel) it4.next();
                        arns_backing.add(backing.modelArn());
                    }
                    CTraceUtils.trace((short) 4, AppContext.logLevel, true, "[panel gen test]  ",
                        "[Bedrock inference profile] inferenceProfileId=" + profil.inferenceProfileId()
                            + " | status=" + profil.statusAsString()
                            + " | modelArns=" + arns_backing);
                }

                // Both sub-lists are already sorted, but merging them breaks the order, so the
                // combined list is sorted again.
                List liste_modeles = new ArrayList(filterTextModelIds(response.modelSummaries()));
                liste_modeles.addAll(filterActiveProfileIds(profils_inference, collectModelArns(response.modelSummaries())));
                Collections.sort(liste_modeles);
                return liste_modeles;
            }
        } catch (Exception exception) {
            // Any failure, such as credentials, network, timeout or permissions, returns null,
            // which fetchModelIds turns into the static list.
            CTraceUtils.trace((short) 2, AppContext.logLevel, true, "[panel gen test]  ", "could not retrieve the live Bedrock foundation models list, falling back to the static list: " + exception.getMessage());
            return null;
        }
    }
}
