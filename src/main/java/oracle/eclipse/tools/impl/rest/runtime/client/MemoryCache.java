package oracle.eclipse.tools.impl.rest.runtime.client;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import oracle.eclipse.tools.impl.rest.runtime.client.InternalClientContext.DataToken;
import oracle.eclipse.tools.rest.runtime.client.ClientContext;
import oracle.eclipse.tools.rest.runtime.client.RepresentationObject;
import oracle.eclipse.tools.rest.runtime.client.RequestObject;
import oracle.eclipse.tools.rest.runtime.client.ResponseObject;
import oracle.eclipse.tools.rest.runtime.datatype.ObjectType;
import oracle.eclipse.tools.rest.runtime.datatype.ObjectTypeUtil;
import oracle.eclipse.tools.rest.runtime.restapi.HTTPMethod;
import oracle.eclipse.tools.rest.runtime.restapi.PathObject;
import oracle.eclipse.tools.rest.runtime.restapi.PathObjectUtil;

/**
 * Cache object that saves response object uri HTTP method, media type, char set,
 * path, representation type and local copy within the JVM memory.
 *
 */
class MemoryCache implements Cache
{
    /**
     * Base record class
     *
     */
    private static abstract class BaseRecord
    {
        /**
         * Clear all the match records by a token
         * 
         * @param map Map of BaseRecord
         * @param cacheToken Token
         */
        public static void clearByToken(final Map<? extends BaseRecord, ?> map, DataToken cacheToken)
        {
            // Entries are removed through the iterator, so the map can be changed during the walk.
            Iterator<? extends Entry<? extends BaseRecord, ?>> i = map.entrySet().iterator();
            while (i.hasNext())
            {
                Entry<? extends BaseRecord, ?> entry = i.next();
                if (entry.getKey().sameToken(cacheToken))
                {
                    i.remove();
                }
            }
        }

        /**
         * A null token is replaced by NULL_DATA_TOKEN, so token is never null and equals and
         * hashCode need no null checks.
         */
        protected BaseRecord(DataToken cacheToken)
        {
            token = toNotNullToken(cacheToken);
        }

        /**
         * Check to see if the same tokens
         * 
         * @param cacheToken
         * @return true if the same token
         */
        public boolean sameToken(final DataToken cacheToken)
        {
            // A null argument maps to the same NULL_DATA_TOKEN, so records created without a token
            // match a null query token.
            return token.equals(toNotNullToken(cacheToken));
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + token.hashCode();
            return result;
        }

        @Override
        public boolean equals(final Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null || getClass() != obj.getClass())
            {
                return false;
            }
            final BaseRecord other = (BaseRecord) obj;
            return token.equals(other.token);
        }

        private DataToken token;
    }

    private static final class ResponseRecord extends BaseRecord
    {
        private URI uri;
        private HTTPMethod method;
        private String[] mediaType;
        private Charset charset;

        public ResponseRecord(final DataToken dataToken, final ResponseObject responseObject)
        {
            super(dataToken);
            uri = responseObject.getRequestURI();
            method = responseObject.getRequestMethod();
            mediaType = responseObject.getMediaType();
            charset = responseObject.getCharset();
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + (charset == null ? 0 : charset.hashCode());
            result = prime * result + Arrays.hashCode(mediaType);
            result = prime * result + (method == null ? 0 : method.hashCode());
            result = prime * result + (uri == null ? 0 : uri.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (!super.equals(obj))
            {
                return false;
            }
            final ResponseRecord other = (ResponseRecord) obj;
            // All four response fields and the token must match; the media type array is compared
            // by content, not by identity.
            if (!Objects.equals(charset, other.charset) || !Objects.equals(method, other.method) || !Objects.equals(uri, other.uri) || !Arrays.equals(mediaType, other.mediaType))
            {
                return false;
            }
            return true;
        }
    }

    private static final class PathRecord extends BaseRecord
    {
        public PathRecord(DataToken token, PathObject path)
        {
            super(token);
            // This constructor keeps the PathObject and computes type and arguments lazily on
            // first equals or hashCode.
            this.path = Objects.requireNonNull(path);
        }

        public PathRecord(DataToken token, PathObject path, Class<? extends PathObject> pathType)
        {
            super(token);
            // This constructor keys by a given type instead of the path's own type, which lets
            // different paths be stored under one equivalent key.
            this.pathType = pathType.getName();
            arguments = computeArguments(Objects.requireNonNull(path));
        }

        /**
         * Once both pathType and arguments are computed, path is set to null. After that, each
         * value depends only on its cached field.
         */
        private String getPathType()
        {
            if (pathType == null)
            {
                pathType = PathObjectUtil.getPathType(path).getName();
                if (arguments != null)
                {
                    path = null; // release it for GC
                }
            }
            return pathType;
        }
        
        private List<?> getArguments()
        {
            if (arguments == null)
            {
                arguments = computeArguments(path);
                if (pathType != null)
                {
                    path = null; // release it for GC
                }
            }
            return arguments;
        }

        private List<?> computeArguments(PathObject path)
        {
            final List<Object> combinedArguments = new LinkedList<>();
            // Arguments are gathered from the innermost path segment outward to the root. Within
            // one segment they are ordered by key name, so equal paths give equal lists no matter
            // the map order. For example, /a/{x}/b/{y} with x=1, y=2 gives [2, 1].
            for (PathObject aPath = path; aPath != null; aPath = aPath.parent())
            {
                if (!aPath.arguments().isEmpty())
                {
                    final List<?> list = aPath.arguments().entrySet().stream()
                                            .sorted((e1, e2) -> e1.getKey().compareTo(e2.getKey()))
                                            .map(Entry::getValue)
                                            .collect(Collectors.toList());
                    combinedArguments.addAll(list);
                }
            }
            return Collections.unmodifiableList(combinedArguments);
        }
        
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + getPathType().hashCode();
            result = prime * result + getArguments().hashCode();
            return result;
        }

        @Override
        public boolean equals(final Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (!super.equals(obj))
            {
                return false;
            }
            final PathRecord other = (PathRecord) obj;
            if (!Objects.equals(getPathType(), other.getPathType()) || !Objects.equals(getArguments(), other.getArguments()))
            {
                return false;
            }
            return true;
        }

        private PathObject path;
        private String pathType;
        private List<?> arguments;
    }

    private static final class ObjectIndex extends BaseRecord
    {
        /**
         * The counter is static and shared by every cache instance, so indexes stay unique across
         * instances and tokens; it is only ever incremented.
         */
        private final static AtomicLong MAX_INDEX = new AtomicLong();
        
        public static ObjectIndex createNewIndex(final DataToken dataToken)
        {
            return new ObjectIndex(toNotNullToken(dataToken), MAX_INDEX.getAndIncrement());
        }
        
        private ObjectIndex(final DataToken dataToken, Long index)
        {
            super(dataToken);
            this.index = Objects.requireNonNull(index);
        }
        
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + index.hashCode();
            return result;
        }

        @Override
        public boolean equals(final Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (!super.equals(obj))
            {
                return false;
            }
            ObjectIndex other = (ObjectIndex) obj;
            return Objects.equals(index, other.index);
        }

        private Long index;
    }

    private static final DataToken NULL_DATA_TOKEN = new DataToken()
    {
        @Override
        public boolean appliesTo(ClientContext context)
        {
            return true;
        }
    };

    /**
     * The key is prefixed with the class name so it cannot clash with other data stored on the
     * response object.
     */
    private static final String PATH_KEY = new StringBuilder()
                .append(MemoryCache.class.getName())
                .append("::path")
                .toString();

    static DataToken toNotNullToken(final DataToken cacheToken) 
    { 
        return cacheToken != null ? cacheToken : NULL_DATA_TOKEN; 
    }

    private static PathObject getPath(final ResponseObject responseObject) 
    { 
        return responseObject != null ? (PathObject) responseObject.getData(PATH_KEY) : null; 
    }
    
    private final Map<ObjectIndex, Object> indexObjectMap = new ConcurrentHashMap<>();
    private final Map<ResponseRecord, List<ObjectIndex>> responseIndexesMap = new ConcurrentHashMap<>();
    private final Map<ObjectIndex, Set<ResponseRecord>> indexResponsesMap = new ConcurrentHashMap<>();
    private final Map<PathRecord, ObjectIndex> itemPathIndexesMap = new ConcurrentHashMap<>();
    private final Map<PathRecord, List<ObjectIndex>> collectionPathIndexesMap = new ConcurrentHashMap<>();

    @Override
    public void clearCache(DataToken cacheToken, final boolean allTokens)
    {
        // Clearing is skipped only when no object and no response is cached.
        if (!indexObjectMap.isEmpty() || !responseIndexesMap.isEmpty())
        {
            if (allTokens)
            {
                indexObjectMap.clear();
                responseIndexesMap.clear();
                indexResponsesMap.clear();
                itemPathIndexesMap.clear();
                collectionPathIndexesMap.clear();
            }
            else
            {//clear cacheToken based data
                // A null cacheToken clears only records that were stored without a token, because
                // both sides map to NULL_DATA_TOKEN.
                BaseRecord.clearByToken(indexObjectMap, cacheToken);
                BaseRecord.clearByToken(responseIndexesMap, cacheToken);
                BaseRecord.clearByToken(indexResponsesMap, cacheToken);
                BaseRecord.clearByToken(itemPathIndexesMap, cacheToken);
                BaseRecord.clearByToken(collectionPathIndexesMap, cacheToken);
            }
        }
    }

    @Override
    public void addPathToResponseObject(final ResponseObject responseObject, final PathObject path)
    {
        if (responseObject != null)
        {
            responseObject.setData(PATH_KEY, path);
        }
    }

    @Override
    public ResponseObject getCacheResponseObject(final DataToken cacheToken, final PathObject path, final RequestObject requestObject)
    {
        final BasicResponseObject responseObject = new BasicResponseObject();
        responseObject.setRequestURI(requestObject.getURI());
        responseObject.setRequestMethod(requestObject.getMethod());
        responseObject.setStatusCode(203); // TODO: what should be this status code?
        responseObject.setMediaType("text/plain");
        responseObject.setEntity(null, "Cache response object");
        addPathToResponseObject(responseObject, path);
        return responseObject;
    }

    // values match if deeply equal or, when both are present, if their string forms are equal
    private boolean sameArgumentAndAttributeValue(final ObjectType object, final String argument, final Object value)
    {
        final Object attributeValue = object.get(argument);
        if (Objects.deepEquals(attributeValue, value))
        {
            return true;
        }
        else if (attributeValue != null && value != null && attributeValue.toString().equals(value.toString()))
        {
            return true;
        }
        return false;
    }

    @Override
    public List<?> getCachedObjects(final DataToken cacheToken, final ResponseObject responseObject, final Iterable<RepresentationObject> outputRepresentations)
    {
        // The response record is built from the token plus the request URI, method, media type and
        // charset, so a lookup hits only when all five match what cacheObjects stored.
        ResponseRecord responseRecord = new ResponseRecord(cacheToken, responseObject);
        List<?> objects = null;
        //attribute value map needs to be passed to filter objects in the cached values
        //if the uri fetches the uri using a different path
        Map<String, ?> attributeValueMap = null;
        //try fetching objects by the responseObject request URI and method
        List<ObjectIndex> indexes = responseIndexesMap.get(responseRecord);
        //if objects are not found by the responseObject request uri and request method,
        //try looking for the objects by the path that fetched the objects in response object.
        if (indexes == null)
        {
            // The path is read from the response's data under PATH_KEY; it is present only if
            // addPathToResponseObject was called on this response earlier.
            PathObject path = getPath(responseObject);
            if (path != null)
            {
                final boolean collectionItem = PathObjectUtil.isCollectionItem(path);
                if (collectionItem)
                {//this is a collection item path, so find the collection path, say: /cars/{id}'s parent i.e.
                    //next remove /{id} from this path and find the collection of cars
                    final PathRecord collectionPathRecord = new PathRecord(cacheToken, path.parent());
                    //and by this path, get all the cached objects,
                    //however the attribute values are not matching
                    //with the sibling nodes e.g. /cars with /cars/{id} in above case.
                    indexes = collectionPathIndexesMap.get(collectionPathRecord);
                    // Collection entries hold every sibling, so without an attribute filter they
                    // would return the whole collection for a single item; an empty argument map
                    // means no filter can be built and the lookup is dropped.
                    if (indexes != null && !indexes.isEmpty())
                    {
                        //attribute value map allows us to filter the cached values by comparing its state/attributes.
                        attributeValueMap = PathObjectUtil.getAttributeArgumentMap(path);
                        if (attributeValueMap.isEmpty())
                        {
                            indexes = null;
                        }
                    }
                }
                else if (PathObjectUtil.canBeParentOfCollectionItem(path))
                {
                    //path represents a collection e.g. /cars, so find the objects
                    //directly by this path key.
                    PathRecord pathRecord = new PathRecord(cacheToken, path);
                    indexes = collectionPathIndexesMap.get(pathRecord);
                }
                //indexes is not found for the path,
                //now onwards check alternate paths for the current path
                //The below code deals with the following scenario?
                //request/response is cached for the path: /locations/{location}.
                //now lets say the uri we are trying to do a GET requests localhost:9080/api/locations/L1
                //and the cached uri is localhost:9080/api/locations/L1

                //And now lets say we are trying to fetch the uri using the path /{company}/{user}/locations/{location}
                //but localhost:9080/api/locations/L1 is what is cached.
                //So while requesting through the second path i.e. /{company}/{user}/locations/{location}
                //when we don't find any item in cache while querying for the above uri, we need to
                //try to do the lookup in the cache using path, ignoring the arguments
                //i.e. /company1/user1/locations/L1 will not return anything in the cache as cache is already for /locations/L1.
                //in this case, we'll instead try to fetch the entries in the cache for the path i.e. /{company}/{user}/locations/{location} 
                //ignoring the arguments
                if (indexes == null)
                {
                    // Equivalent path lookups key on the path type name and the ordered argument
                    // values rather than the PathObject instance, so a different path with the
                    // same type and arguments can hit.
                    Class<? extends PathObject> pathType = PathObjectUtil.getEquivalentPathType(path);
                    if (pathType != null)
                    {
                        PathRecord pathRecord = new PathRecord(cacheToken, path, pathType);
                        //check if some equivalent pathRecord exists in the collection path cache.
                        indexes = collectionPathIndexesMap.get(pathRecord);
                        if (indexes == null)
                        {
                            // A collection entry under the equivalent record is preferred; only
                            // when none exists is the single item entry used, wrapped as a
                            // one-element list.
                            ObjectIndex index = itemPathIndexesMap.get(pathRecord);
                            if (index != null)
                            {
                                indexes = Collections.singletonList(index);
                            }
                            //path is still not found, so last try would be to check with equivalent
                            //path type if exists.
                            else if (collectionItem)
                            {
                                //node wasn't found by the path, so we can try the parent node
                                //next remove /{id} from this path and find the collection of locations
                                //incase we had /{company}/{user}/locations/{location}
                                //or on the same server if we had: /stores/{store}/locations/{location}
                                //by this path, /locations or /stores/{store}/locations
                                //get all the cached objects
                                pathType = PathObjectUtil.getEquivalentPathType(path.parent());
                                if (pathType != null)
                                {
                                    final PathRecord collectionPathRecord = new PathRecord(cacheToken, path.parent(), pathType);
                                    indexes = collectionPathIndexesMap.get(collectionPathRecord);
                                    if (indexes != null && !indexes.isEmpty())
                                    {
                                        attributeValueMap = PathObjectUtil.getAttributeArgumentMap(path);
                                        if (attributeValueMap.isEmpty())
                                        {
                                            indexes = null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (indexes != null)
        {
            //response record is found, now get the cached objects
            objects = indexes.stream()
                            .map(indexObjectMap::get)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
            // All indexed objects are gone from indexObjectMap. A non-empty index list then
            // returns null to force a fresh request, while an empty list returns an empty result
            // as a cached "nothing".
            if (objects.isEmpty())
            {//there are no entries in cache, any existing objects have been garbage collected.
                if (!indexes.isEmpty())
                {//re-request the data as the objects have been gc'd
                    objects = null;
                }
                return objects;
            }
            else if (attributeValueMap != null)
            {//path is not same, however it has the same method type, parent type etc.
                //filter the objects by checking if its attribute values matches with the path arguments
                Iterator<?> i = objects.iterator();
                // The label lets a failed attribute match skip the remaining attributes of that
                // object once it has been removed.
                cachedObjectIteration:while (i.hasNext())
                {
                    final Object object = i.next();
                    if (object instanceof ObjectType)
                    {
                        for (final Entry<String, ?> entry : attributeValueMap.entrySet())
                        {
                            if (!sameArgumentAndAttributeValue((ObjectType)object, entry.getKey(), entry.getValue()))
                            {//if the value of the property in the object doesn't match with the property value
                                //mentioned in the string e.g. stateId = KA then
                                //cached object for the above path won't be used.
                                i.remove();
                                continue cachedObjectIteration;
                            }
                        }
                    }
                    else
                    {//non-'ObjectType" primitive type e.g. a list of Strings.
                        // Objects that are not ObjectType cannot be matched against path
                        // arguments, so under attribute filtering they are always dropped.
                        i.remove();
                    }
                }
            }

            //check that we have all objects
            if (objects.isEmpty())
            {
                // Returning null rather than an empty list tells the caller there was no usable
                // cache hit.
                return null;
            }
            //check that we have the right object types
            final Set<Class<?>> availableTypes = new HashSet<>();
            for (Iterator<?> i = objects.iterator(); i.hasNext();)
            {
                boolean remove = true;
                final Object object = i.next();
                for (final RepresentationObject representation : outputRepresentations)
                {
                    // One untyped representation accepts everything, so the unfiltered list is
                    // returned straight away, skipping the remaining type checks.
                    if (representation.getType() == null)
                    {//there is a representation that isn't typed, don't verify the type
                        remove = false;
                        return objects;
                    }
                    else if (representation.getType().isInstance(object))
                    {//representation matched the type
                        // A single-valued representation keeps only the first object of its type,
                        // and later objects of that type are removed; a multiple representation
                        // keeps every instance.
                        if (availableTypes.add(representation.getType()) || representation.isMultiple())
                        {//need the object
                            remove = false;
                            break;
                        }
                    }
                }

                if (remove)
                {
                    i.remove();
                }
            }
        }

        return objects;
    }

    @Override
    public void cacheObjects(final DataToken cacheToken, final ResponseObject responseObject, final Iterable<RepresentationObject> outputRepresentations, final List<?> objects)
    {
        final ResponseRecord responseRecord = new ResponseRecord(cacheToken, responseObject);
        //Need to remove duplicate objects, for this we need to consult indexObjectMap.
        //get a list of all indexes
        final List<ObjectIndex> indexes = new ArrayList<>(objects.size());
        for (Object object : objects)
        {   
            ObjectIndex index;
            if (object instanceof ObjectType)
            {//need to compare entire object state i.e. non-null attributes
                // Deduplication is a linear scan over every cached object, so each cached object
                // costs O(n). A match reuses that object's index, even if the index belongs to
                // another token, and the stored value is then replaced with the new object.
                index = indexObjectMap.entrySet().stream()
                                        .filter(e -> e.getValue() instanceof ObjectType)
                                        .filter(e -> ObjectTypeUtil.matches((ObjectType)e.getValue(), (ObjectType)object))
                                        .findAny()
                                        .map(e -> e.getKey())
                                        .orElse(null);
            }
            else
            {//need to consider all values of the object.
                index = indexObjectMap.entrySet().stream()
                                        .filter(e -> Objects.deepEquals(e.getValue(), object))
                                        .findAny()
                                        .map(e -> e.getKey())
                                        .orElse(null);
            }

            if (index == null)
            {//get/create a new index
                // The index takes this call's token, so later token-based clears remove the object
                // together with it.
                index = ObjectIndex.createNewIndex(cacheToken);
            }
            //index is found, add this to list of all indexes
            indexes.add(index);
            //set the index as this can either be a new index or an existing index.
            indexObjectMap.put(index, object);
        }
        //update the responseIndexesMap
        List<ObjectIndex> oldIndexes = responseIndexesMap.put(responseRecord, indexes);
        indexes.forEach(index ->
        {
            indexResponsesMap.computeIfAbsent(index, i -> new HashSet<>()).add(responseRecord);
        });

        //check if old indexes exists, if so, then remove the old indexes.
        //Consider the following scenarios:
        //1. the old indexes aren't involved in any other responses (response request uri and response request methods)
        if (oldIndexes != null)
        {
            //some indexes were already cached.
            //remove the new indexes from old indexes.
            //This gives us individual indexes that can be candidates for garbage collection.
            oldIndexes.removeAll(indexes);
            //now we are left with those indexes for which
            //the entries will go out if none of the existing responses
            //use those indexes.
            for (ObjectIndex index : oldIndexes)
            {
                Set<ResponseRecord> responseRecords = indexResponsesMap.get(index);
                // An object is evicted only when this response was its last referencing record.
                // Indexes that other responses still share remain cached.
                if (responseRecords != null && responseRecords.remove(responseRecord) && responseRecords.isEmpty())
                {
                    indexResponsesMap.remove(index);
                    indexObjectMap.remove(index);
                }
            }
        }

        //get the path that fetched this response
        PathObject path = getPath(responseObject);
        if (path != null)
        {//path was found, check if path arguments exist, and if
            //response contains a collection of objects or a single item,
            final boolean collectionItem = PathObjectUtil.isCollectionItem(path);
            final boolean canBeParentOfCollection = !collectionItem && PathObjectUtil.canBeParentOfCollectionItem(path);
            if (collectionItem)
            {
                // An item path that returned more than one object is not recorded under any path
                // key.
                if (indexes.size() <= 1)
                {
                    //add current path key to the caches,
                    //if a single item is returned by the uri, then 2 entries would be added
                    //1. the first entry will use current path as the key and store
                    //   index to the single object i.e. uuid.
                    final PathRecord itemPathRecord = new PathRecord(cacheToken, path);
                    //2. the second entry will attempt to group the uuid with the last index i.e. id
                    //   e.g. if the path is /cars/{id} then we grab all the attributes of the car path
                    //   /cars/{id} and use the first non-empty argument array and try to add the uuid
                    //   of car to the indexes for that specific all attributes of the cars
                    
                    //for entry 1.
                    //if the index values is null, then it means the requested URI didn't return anything
                    //so we remove this entry from the cache,
                    //this can happen if say query an object whose state may have changed.
                    ObjectIndex oldCollectionIndex;
                    if (indexes.isEmpty())
                    {//if indexes/entry is empty, then remove this obsolete entry.
                        oldCollectionIndex = itemPathIndexesMap.remove(itemPathRecord);
                    }
                    else
                    {//update item path indexes
                        oldCollectionIndex = itemPathIndexesMap.put(itemPathRecord, indexes.get(0));
                    }
                    //for entry 2.
                    final PathRecord collectionPathRecord = new PathRecord(cacheToken, path.parent());
                    List<ObjectIndex> collectionIndexes = collectionPathIndexesMap.get(collectionPathRecord);

                    if (indexes.size() == 1)
                    {//single entry is present
                        //e.g. cars/{id}/attributes and families/{id}/attributes
                        //are cached for A1000 and F1000 respectively
                        //now in the first request, we won't up with collectionIndexes as null
                        if (collectionIndexes == null)
                        {//cache this single entry against the collection path.
                            // The collection entry gets its own copy of the list, so siblings
                            // added to it later stay out of this response's indexes.
                            collectionPathIndexesMap.put(collectionPathRecord, new ArrayList<>(indexes));
                        }
                        //now for subsequence requests i.e. cars/{id}/attributes for C1001,
                        //on caching, if we find out that some old index is found, for the above
                        //path e.g. C1000, and this index in the collection index is present,
                        //we mark the pointer to this index as the newly queried index
                        else if (oldCollectionIndex != null)
                        {
                            // The old object for this item path is replaced in place in the
                            // sibling collection, which keeps its position.
                            int i = collectionIndexes.indexOf(oldCollectionIndex);
                            if (i >= 0)
                            {
                                collectionIndexes.set(i, indexes.get(0));
                            }
                            //old index is usually be found unless entry 1 above
                            //wasn't queried i.e. the request was done for partial objects
                            else if (!collectionIndexes.contains(indexes.get(0)))
                            {
                                collectionIndexes.add(indexes.get(0));
                            }
                        }
                        //old index is usually be found unless entry 1 above
                        //wasn't queried i.e. the request was done for partial objects
                        else if (!collectionIndexes.contains(indexes.get(0)))
                        {
                            collectionIndexes.add(indexes.get(0));
                        }
                    }
                    //check that oldCollectionIndex must be part of collection index
                    //so remove the old old part from this collection.
                    else if (oldCollectionIndex != null && collectionIndexes != null)
                    {
                        // An empty item result removes the stale object from its parent collection
                        // as well.
                        collectionIndexes.remove(oldCollectionIndex);
                    }
                }
            }
            else if (canBeParentOfCollection)
            {
                //path may represent a collection e.g. locations
                final PathRecord collectionPathRecord = new PathRecord(cacheToken, path);
                //if a null entry is found then this record is obsolete so we
                //remove it
                if (objects.isEmpty())
                {
                    collectionPathIndexesMap.remove(collectionPathRecord);
                }
                else
                {//cache the indexes against the collection path
                    collectionPathIndexesMap.put(collectionPathRecord, indexes);
                }
            }

            //try and cache corresponding equivalent pathRecord
            final Class<? extends PathObject> equivalentPathType = PathObjectUtil.getEquivalentPathType(path);
            if (equivalentPathType != null)
            {
                final boolean item;
                final boolean collection;
                if (collectionItem)
                {//if it's item path, then add the item equivalent path to collection
                 //e.g. /locations/{location} will also be added as /{parent}/{parentPath}/locations/{location}
                    item = true;
                    collection = false;
                }
                else if (canBeParentOfCollection)
                {//if it's collection path e.g. /locations, then add it to the collection oath
                 //corresponding to the equivalent path object
                    item = false;
                    collection = true;
                }
                else
                {//if it's item path corresponding to a collection, cache it
                 //as the equivalent item path of the equivalent pathType
                    item = isSingleItem(objects, outputRepresentations);
                    //or should I consider as a collection
                    collection = item ? false : isCollectionItem(outputRepresentations);
                }

                //now cache the equivalent object path
                final PathRecord equivalentPathRecord = new PathRecord(cacheToken, path, equivalentPathType);
                
                if (item)
                {
                    if (indexes.isEmpty())
                    {//if indexes/entry is empty, then remove this obsolete entry.
                        itemPathIndexesMap.remove(equivalentPathRecord);
                    }
                    else
                    {//update item path indexes
                        itemPathIndexesMap.put(equivalentPathRecord, indexes.get(0));
                    }
                }
                else if (collection)
                {//we use the same logic as above for both item/collection records
                    //if result is empty, then get rid of the old record
                    if (objects.isEmpty())
                    {
                        collectionPathIndexesMap.remove(equivalentPathRecord);
                    }
                    else
                    {//cache the indexes against the collection path
                        collectionPathIndexesMap.put(equivalentPathRecord, indexes);
                    }
                }
            }
        }
    }

    /**
     * This is true for at most one object and when no representation is multiple. Because the
     * counter is post-incremented, up to three representations still count as single.
     */
    private boolean isSingleItem(final List<?> objects, final Iterable<RepresentationObject> outputRepresentations)
    {
        if (objects.size() > 1)
        {
            return false;
        }
        int count = 0;
        for (final RepresentationObject representation : outputRepresentations)
        {
            if (representation.isMultiple())
            {
                return false;
            }
            // The check fails only on the fourth representation, because count is compared before
            // it is incremented.
            if (count++ > 1)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * This is true if any representation is multiple, or if there are more than three
     * representations.
     */
    private boolean isCollectionItem(final Iterable<RepresentationObject> outputRepresentations)
    {
        int count = 0;
        for (final RepresentationObject representation : outputRepresentations)
        {
            if (representation.isMultiple())
            {
                return true;
            }

            if (count++ > 1)
            {
                return true;
            }
        }
        return false;
    }

}
